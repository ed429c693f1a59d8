/*
 * Pages through a list of local image paths at full size and lets the user untick some before
 * sending them back. Every image starts out selected. A checked text view toggles the current page
 * in a set of selected positions, a counter shows the size of that set, and the title shows the
 * current page number out of the total. Sending or going back posts an IMAGE_PICK event with the
 * selected paths in their original order, addressed either to the page that asked for the preview
 * or to the media picker page.
 */
package com.netease.gvs.fragment;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.netease.gvs.R;
import com.netease.gvs.app.GVSEventBusManager;
import com.netease.gvs.event.GVSOtherEvent;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * Images preview fragment.
 * 
 */
public class GVSImagesPreviewFragment extends GVSOptionMenuFragment {

    private static final String logTag = GVSImagesPreviewFragment.class.getSimpleName();

    private ViewPager viewPager;

    /**
     * pageId receives the result when the user sends; mediaPickerPageId receives it when the
     * toolbar back button is pressed.
     */
    private int pageId, mediaPickerPageId;

    // All image paths
    private ArrayList<String> paths;

    /**
     * Holds indexes into paths, not the paths themselves. It is kept only in memory, so a
     * recreated fragment starts with every image selected again.
     */
    private Set<Integer> selectedPositions;

    private CheckedTextView selectCheckbox;

    private TextView countText;

    public static Set<Integer> getSelectedPositions(GVSImagesPreviewFragment fragment) {
        return fragment.selectedPositions;
    }

    public static CheckedTextView getSelectCheckbox(GVSImagesPreviewFragment fragment) {
        return fragment.selectCheckbox;
    }

    public static GVSImagesPreviewFragment newInstance(ArrayList<String> selectedItems, int pageId,
            int mediaPickerPageId) {
        GVSImagesPreviewFragment instance = new GVSImagesPreviewFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("page_id", pageId);
        bundle.putInt("media_picker_page_id", mediaPickerPageId);
        bundle.putStringArrayList("selected_items", selectedItems);
        instance.setArguments(bundle);
        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires creation through newInstance, because paths is read only from the arguments and
        // its size is used just below.
        if (getArguments() != null) {
            pageId = getArguments().getInt("page_id");
            mediaPickerPageId = getArguments().getInt("media_picker_page_id");
            paths = getArguments().getStringArrayList("selected_items");
        }
        selectedPositions = new HashSet<Integer>();

        // Select all by default.
        for (int i = 0; i < paths.size(); i++) {
            selectedPositions.add(i);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_images_preview, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        View view = getView();

        selectCheckbox = (CheckedTextView) view.findViewById(R.id.menu_selected);
        selectCheckbox.setOnClickListener(this);
        countText = (TextView) view.findViewById(R.id.tv_selected_cnt_icn);
        viewPager = (ViewPager) view.findViewById(R.id.vp_images);

        // The adapter builds one page per path; the listener keeps the check mark and the title in
        // step with the page shown.
        PreviewPagerAdapter adapter = new PreviewPagerAdapter(getActivity());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new PreviewPageChangeListener(this));
        viewPager.setCurrentItem(0);
        view.findViewById(R.id.tv_send).setOnClickListener(this);

        updateCountText();
    }

    @Override
    protected final String getTitle() {
        // Before the pager exists the title reads 1/total; on the third of five pages it reads
        // 3/5.
        return (viewPager == null ? 1 : viewPager.getCurrentItem() + 1) + "/" + paths.size();
    }

    private void updateCountText() {
        countText.setText(String.valueOf(selectedPositions.size()));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.menu_selected:
            // Toggling first and then reading the new state keeps the set and the check mark in
            // step.
            selectCheckbox.toggle();
            if (selectCheckbox.isChecked()) {
                selectedPositions.add(viewPager.getCurrentItem());
            }
            else {
                selectedPositions.remove(viewPager.getCurrentItem());
            }
            updateCountText();
            break;
        case R.id.tv_send:
            // Navigates up here and once more inside sendSelection, so two navigation-up calls
            // happen before the event is posted to pageId.
            mListener.onNavigationUp();
            sendSelection(pageId);
            break;
        case R.id.toolbar_back:
            // Back from the toolbar hands the current selection to the media picker page, with a
            // single navigation up.
            sendSelection(mediaPickerPageId);
            break;
        default:
            super.onClick(v);
            break;
        }
    }

    private void sendSelection(int pageId) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("media_type", 3);

        ArrayList<String> dest = new ArrayList<String>();
        // Walking the indices in order keeps the original order, whatever order the items were
        // ticked in: paths a, b, c with {2, 0} selected give [a, c].
        for (int i = 0; i < paths.size(); i++) {
            if (selectedPositions.contains(i)) {
                dest.add(paths.get(i));
            }
        }
        bundle.putStringArrayList("selected_items", dest);

        bundle.putInt("page_id", pageId);
        mListener.onNavigationUp();
        GVSEventBusManager.getEventBus().post(new GVSOtherEvent(GVSOtherEvent.GVSOtherEventType.IMAGE_PICK, bundle));
    }

    /**
     * Non-static so it can read the fragment's paths; each page is a single ImageView, and that
     * view is also the key object the pager tracks.
     */
    final class PreviewPagerAdapter extends PagerAdapter {

        private Context context;

        public PreviewPagerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public final int getCount() {
            return paths.size();
        }

        @Override
        public final boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            ImageView imageView = new ImageView(context);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            // PhotoViewAttacher adds pinch zoom and panning to the plain ImageView.
            new PhotoViewAttacher(imageView).setScaleType(ImageView.ScaleType.FIT_CENTER);

            // Each path is loaded as a file URI; setImageURI decodes it on the main thread.
            imageView.setImageURI(Uri.fromFile(new File(paths.get(position))));
            container.addView(imageView, params);
            return imageView;
        }

        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // The object is the view returned by instantiateItem, so it can be removed directly.
            container.removeView((View) object);
        }
    }

    /**
     * Shows whether the page turned to is selected, and its number in the title.
     */
    static final class PreviewPageChangeListener extends ViewPager.SimpleOnPageChangeListener {
        private final GVSImagesPreviewFragment fragment;

        PreviewPageChangeListener(GVSImagesPreviewFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onPageSelected(int position) {
            // One checkbox serves all pages, so its check mark is reset from the set on each page
            // change; the title then shows the new page number.
            getSelectCheckbox(fragment).setChecked(getSelectedPositions(fragment).contains(position));
            fragment.updateTitle();
        }
    }
}
