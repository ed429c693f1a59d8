/*
 * Adds nothing to the support-library Fragment; it exists as a shared base type.
 */
package com.netease.gvs.fragment;

import android.support.v4.app.Fragment;

public class GVSBaseFragment extends Fragment {

}
