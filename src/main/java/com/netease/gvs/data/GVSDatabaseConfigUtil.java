/*
 * Run on its own to regenerate the ORMLite table config file, at a path relative to the working
 * directory, which the database helper loads.
 */
package com.netease.gvs.data;

import com.j256.ormlite.android.apptools.OrmLiteConfigUtil;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;

public class GVSDatabaseConfigUtil extends OrmLiteConfigUtil {
    public static void main(String[] args) throws SQLException, IOException {
		File configFile = new File("GVShare/src/main/res/raw/ormlite_config.txt");
		System.out.println(configFile.getAbsoluteFile().toString());
	    writeConfigFile(configFile);
    }
}
