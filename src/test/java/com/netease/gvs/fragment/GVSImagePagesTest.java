/*
 * Drives the crop page, the picture preview pager and the game proposal form in a GVSDevice,
 * checking the files they write, the IMAGE_PICK events they post and what the stub server
 * receives. Tests that expect a pick register the test object on the app event bus; onEvent keeps
 * each pick's bundle in mPicks, and shutdown unregisters before closing the device. Pictures are
 * solid blue PNGs of a chosen size in the cache directory, named by their size. Picks that pass
 * through the crop activity are completed by handing its result back to the asking activity with
 * receiveResult.
 */
package com.netease.gvs.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ImageDecoder;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.GVSDevice;
import com.netease.gvs.R;
import com.netease.gvs.activity.GVSImageCropActivity;
import com.netease.gvs.activity.GVSMainActivity;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.event.GVSOtherEvent;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowImageDecoder;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import gvsserver.GVSStubServer;

/** The later-version picture pages and the game proposal form, each hosted on the main activity's tab. */
@RunWith(RobolectricTestRunner.class)
public class GVSImagePagesTest {
    /**
     * One server for the class; proposals it stores carry over between tests, so each test counts
     * them before submitting.
     */
    private static GVSStubServer sServer;
    private final GVSDevice mDevice = new GVSDevice();
    /**
     * Bundles of IMAGE_PICK events in arrival order; tests read the first one or the total count.
     */
    private final List<Bundle> mPicks = new ArrayList<>();

    @BeforeClass
    public static void startServer() throws Exception {
        sServer = GVSDevice.server(0);
    }

    @After
    public void shutdown() {
        // Runs after every test, also those that never registered.
        GVSEventBusManager.getEventBus().unregister(this);
        mDevice.shutdown();
    }

    /** The pictures the pages hand back. */
    public void onEvent(GVSOtherEvent event) {
        // Keeps only IMAGE_PICK events; any other GVSOtherEvent type is dropped.
        if (event.getEventType() == GVSOtherEvent.GVSOtherEventType.IMAGE_PICK) {
            mPicks.add(event.getBundle());
        }
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void cropPageCropsThePictureToASquareFile() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSEventBusManager.getEventBus().register(this);
        File saved = new File(main.getFilesDir(), "crop.jpg");
        // Crop page over a 300×380 picture for page 7; the square crop must come out 300×300, the
        // picture's width and shorter side.
        GVSImageCropFragment crop = cropPage(main, saved);
        assertTrue(crop.getView().findViewById(R.id.ci_image).isShown());

        crop.getView().findViewById(R.id.bt_use).performClick();
        mDevice.settle(300);

        Bitmap out = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(300, out.getWidth());
        assertEquals(300, out.getHeight());
        // The pick carries the page id the crop page was given and, under selected_items, the
        // saved path as a single string.
        assertEquals(7, mPicks.get(0).getInt("page_id"));
        assertEquals(saved.getPath(), mPicks.get(0).getString("selected_items"));
        // The page closes itself after saving.
        assertFalse(crop.isAdded());
    }

    @Test
    @Config(shadows = ShadowFileImageDecoder.class)
    public void previewPagerSelectsAndUnselectsPictures() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSEventBusManager.getEventBus().register(this);
        ArrayList<String> paths = new ArrayList<>();
        for (int i = 1; i <= 3; i++) {
            // Widths 100, 200 and 300 give three different files.
            paths.add(picture(main, 100 * i, 100).getPath());
        }
        // Preview for page 5; all three pictures start selected, so the count reads 3.
        GVSImagesPreviewFragment preview = mDevice.host(main, GVSImagesPreviewFragment.newInstance(paths, 5, 6));
        View view = preview.getView();
        CheckedTextView select = (CheckedTextView) view.findViewById(R.id.menu_selected);
        TextView count = (TextView) view.findViewById(R.id.tv_selected_cnt_icn);
        ViewPager pager = (ViewPager) view.findViewById(R.id.vp_images);
        assertTrue(pager.isShown());
        assertTrue(((ImageView) pager.getChildAt(0)).getDrawable() != null);
        assertEquals("3", count.getText().toString());

        // Unselecting picture 1 drops the count to 2; as the pager moves, the check mark follows
        // each page's own state, and the title shows position over total.
        select.performClick();
        assertFalse(select.isChecked());
        assertEquals("2", count.getText().toString());
        pager.setCurrentItem(1);
        assertTrue(select.isChecked());
        assertEquals("2/3", main.getSupportActionBar().getTitle());
        pager.setCurrentItem(0);
        assertFalse(select.isChecked());
        // Picture 1 selected again and picture 3 unselected leaves pictures 1 and 2 selected,
        // count 2.
        select.performClick();
        pager.setCurrentItem(2);
        select.performClick();
        assertEquals("2", count.getText().toString());

        view.findViewById(R.id.tv_send).performClick();
        mDevice.settle(300);
        assertEquals(5, mPicks.get(0).getInt("page_id"));
        // Picture 1 was selected again after picture 2, yet the list comes back as paths 0 and 1,
        // in the original order.
        assertEquals(paths.subList(0, 2), mPicks.get(0).getStringArrayList("selected_items"));
        // Send closes the page.
        assertFalse(preview.isAdded());
    }

    @Test
    public void proposalIsRefusedWhenEmptyAndReachesTheServerWhenFilled() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSGameProposalsFragment form = mDevice.host(main, GVSGameProposalsFragment.newInstance());
        View view = form.getView();
        View submit = view.findViewById(R.id.bt_submit);
        assertTrue(view.findViewById(R.id.et_name).isShown());
        // Submit stays disabled until name and reason both have text; a reason of only spaces does
        // not count.
        assertFalse(submit.isEnabled());
        ((EditText) view.findViewById(R.id.et_name)).setText("Star Gazer");
        ((EditText) view.findViewById(R.id.et_reason)).setText("   ");
        assertFalse(submit.isEnabled());
        ((EditText) view.findViewById(R.id.et_reason)).setText("friends all play it");
        assertTrue(submit.isEnabled());

        // a picture for the first slot, from the crop page, as the form's picker hands it back
        File saved = new File(main.getFilesDir(), "proposal.jpg");
        // The crop page is given the form's page id, so its pick fills the form's first picture
        // slot.
        mDevice.host(main, GVSImageCropFragment.newInstance(
                Uri.fromFile(picture(main, 200, 200)), Uri.fromFile(saved), form.getPageId()))
                .getView().findViewById(R.id.bt_use).performClick();
        mDevice.settle(300);
        // The first slot shows once its picture is set.
        assertTrue(view.findViewById(R.id.fl_image_1).isShown());

        // Counted before submitting, as earlier tests may have stored proposals on the shared
        // server.
        int before = sServer.gameProposals().size();
        submit.performClick();
        mDevice.settle(1500);
        List<Map<String, Object>> proposals = sServer.gameProposals();
        assertEquals(before + 1, proposals.size());
        Map<String, Object> proposal = proposals.get(before);
        // One filled slot gives an images list of one.
        assertEquals(Arrays.asList("Star Gazer", "friends all play it", 1),
                Arrays.asList(proposal.get("name"), proposal.get("reason"), ((List<?>) proposal.get("images")).size()));

        AlertDialog done = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        // The success dialog's positive button closes the form.
        done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        mDevice.settle(300);
        assertFalse(form.isAdded());
    }

    @Test
    public void cropPageGoesBackWhenThePictureCannotBeRead() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        List<String> screen = GVSDevice.visibleTexts(main);
        // The source file does not exist: the page removes itself while being hosted, and the
        // visible texts match those from before.
        GVSImageCropFragment crop = mDevice.host(main, GVSImageCropFragment.newInstance(
                Uri.fromFile(new File(main.getCacheDir(), "gone.jpg")), Uri.fromFile(new File(main.getFilesDir(), "crop.jpg")), 7));

        assertFalse(crop.isAdded());
        assertEquals(screen, GVSDevice.visibleTexts(main));
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void proposalSendsEachPicturePickedThroughTheAddSlot() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSGameProposalsFragment form = mDevice.host(main, GVSGameProposalsFragment.newInstance());
        View view = form.getView();
        ((EditText) view.findViewById(R.id.et_name)).setText("Two Shots");
        ((EditText) view.findViewById(R.id.et_reason)).setText("two pictures");
        // Each pick goes through the add slot, the gallery and the crop activity; after two, the
        // second slot shows.
        pickThroughAddSlot(main, view, picture(main, 200, 200));
        pickThroughAddSlot(main, view, picture(main, 300, 300));
        assertTrue(view.findViewById(R.id.fl_image_2).isShown());

        int before = sServer.gameProposals().size();
        mDevice.tap(view.findViewById(R.id.bt_submit));
        mDevice.settle(500);
        List<Integer> widths = new ArrayList<>();
        for (Object path : (List<?>) sServer.gameProposals().get(before).get("images")) {
            // The server stores uploaded images under paths relative to its base URL; each is
            // fetched and decoded to read its width.
            try (InputStream in = new URL(sServer.getBaseUrl() + path).openStream()) {
                widths.add(BitmapFactory.decodeStream(in).getWidth());
            }
        }
        // Widths 200 and 300, in pick order, show that each pick was uploaded as its own file.
        assertEquals(Arrays.asList(200, 300), widths);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void cropPageTurnedThreeTimesCropsInsideThePicture() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSEventBusManager.getEventBus().register(this);
        File saved = new File(main.getFilesDir(), "crop.jpg");
        GVSImageCropFragment crop = cropPage(main, saved);
        // three quarter turns of the crop view, as the editing screen's turn button gives them
        for (int i = 0; i < 3; i++) {
            // getCropView gives the page's crop view; rotate is called on it three times.
            GVSImageCropFragment.getCropView(crop).rotate();
        }

        mDevice.tap(crop.getView().findViewById(R.id.bt_use));
        // The saved file is read right after the tap; three quarter turns make the 300×380 picture
        // 380 wide and 300 tall, and the square is still 300×300.
        Bitmap out = BitmapFactory.decodeFile(saved.getPath());
        assertEquals(Arrays.asList(300, 300), Arrays.asList(out.getWidth(), out.getHeight()));
        assertEquals(7, mPicks.get(0).getInt("page_id"));
    }

    @Test
    public void pickFinishedAfterTheMainScreenIsRebuiltIsStillHandedToTheForm() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSEventBusManager.getEventBus().register(this);
        GVSGameProposalsFragment form = mDevice.host(main, GVSGameProposalsFragment.newInstance());
        // The add slot opens the picture source dialog; its gallery button starts
        // GVSImageCropActivity with the picture set by setGalleryPick.
        mDevice.tap(form.getView().findViewById(R.id.iv_image_3));
        mDevice.setGalleryPick(picture(main, 200, 200));
        GVSImageCropActivity crop = (GVSImageCropActivity) mDevice.tap(
                ShadowDialog.getLatestDialog().findViewById(R.id.bt_avatar_gallery));
        // the system drops the main screen behind the crop screen and builds it again from its saved state
        main.recreate();
        mDevice.settle(300);

        // The crop screen is given window focus before use is tapped, as in pickThroughAddSlot.
        crop.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        mDevice.tap(crop.findViewById(R.id.bt_use));
        // The result goes to mDevice.current(), the rebuilt main activity, not the main from
        // before the rebuild.
        shadowOf(mDevice.current()).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(),
                shadowOf(crop).getResultIntent());
        mDevice.settle(300);
        assertEquals(1, mPicks.size());
        // Exactly one pick arrives, with the page id of the form hosted before the rebuild.
        assertEquals(form.getPageId(), mPicks.get(0).getInt("page_id"));
    }

    @Test
    public void galleryPictureThatCannotBeReadIsNotHandedBack() throws Exception {
        GVSMainActivity main = (GVSMainActivity) mDevice.launch();
        GVSEventBusManager.getEventBus().register(this);
        GVSChatMainFragment chat = mDevice.host(main, GVSChatMainFragment.newInstance("gvs4"));
        // The camera button comes first, then v_gallery starts the gallery pick set just before.
        mDevice.tap(chat.getView().findViewById(R.id.bt_camera));
        mDevice.setGalleryPick(picture(main, 200, 200));
        mDevice.tap(chat.getView().findViewById(R.id.v_gallery));
        // A readable picture comes back as one pick.
        assertEquals(1, mPicks.size());

        // the gallery hands back a picture that is gone by the time the app reads it
        mDevice.setGalleryPick(new File(main.getCacheDir(), "gone.jpg"));
        mDevice.tap(chat.getView().findViewById(R.id.v_gallery));
        // The missing file must not add a second pick, so the count stays at 1.
        assertEquals("a picture that could not be read was handed back", 1, mPicks.size());
    }

    /** The form's add slot, the gallery of its dialog, the picture, and the crop screen's use button. */
    private void pickThroughAddSlot(GVSMainActivity main, View form, File picture) {
        // iv_image_3 is the add slot used for every pick.
        mDevice.tap(form.findViewById(R.id.iv_image_3));
        Dialog dialog = ShadowDialog.getLatestDialog();
        mDevice.setGalleryPick(picture);
        GVSImageCropActivity crop = (GVSImageCropActivity) mDevice.tap(dialog.findViewById(R.id.bt_avatar_gallery));
        crop.getWindow().getDecorView().dispatchWindowFocusChanged(true);
        mDevice.tap(crop.findViewById(R.id.bt_use));
        // the finished crop screen's result, as the system hands it to the activity that asked for it
        shadowOf(main).receiveResult(crop.getIntent(), shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        // Lets the form take the returned picture before the next pick.
        mDevice.settle(300);
    }

    /**
     * Robolectric's ImageDecoder has no SDK 31+ form of nCreate(FileDescriptor, ...), which
     * ImageView.setImageURI reaches for a file: this one reads the file as a stream.
     */
    @Implements(value = ImageDecoder.class, minSdk = 28, isInAndroidSdk = false)
    public static class ShadowFileImageDecoder extends ShadowImageDecoder {
        /**
         * Only the SDK 31+ native entry is replaced; on lower SDKs the base shadow's methods stay
         * in use.
         */
        @Implementation(minSdk = 31)
        protected static ImageDecoder nCreate(FileDescriptor fd, long length, boolean preferAnimation,
                ImageDecoder.Source src) throws IOException {
            // Wraps the descriptor in a FileInputStream and hands it to the stream-based decoder
            // with an 8 KiB buffer; length and preferAnimation are not used.
            return ImageDecoder_nCreateInputStream(new FileInputStream(fd), new byte[8192], src);
        }
    }

    /** The crop page hosted on a 300×380 picture, saving to saved for page 7. */
    private GVSImageCropFragment cropPage(GVSMainActivity main, File saved) throws Exception {
        return mDevice.host(main, GVSImageCropFragment.newInstance(
                Uri.fromFile(picture(main, 300, 380)), Uri.fromFile(saved), 7));
    }

    /**
     * Two calls with the same size write the same file name, so the later call overwrites the
     * earlier file.
     */
    private static File picture(GVSMainActivity main, int width, int height) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        new Canvas(bitmap).drawColor(Color.BLUE);
        File file = new File(main.getCacheDir(), "picture-" + width + "x" + height + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect on the bytes written.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
