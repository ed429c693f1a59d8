package cn.zalrevex.views.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;
import android.widget.ListAdapter;

/**
 * A grid whose items can be put in another order: in edit mode (startEditMode, for example on a
 * long press) an item dragged over another place moves there, as far as its
 * {@link DraggableGridAdapter} lets it (canDrag, canDrop). Outside edit mode it is a plain
 * GridView, laid out in the adapter's number of columns.
 */
public class DynamicGridView extends GridView {

    private boolean editMode;
    private int downPosition = INVALID_POSITION;
    private int dragPosition = INVALID_POSITION;

    public DynamicGridView(Context context) {
        super(context);
    }

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DynamicGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        super.setAdapter(adapter);
        if (adapter instanceof DraggableGridAdapter) {
            setNumColumns(((DraggableGridAdapter) adapter).getColumnCount());
        }
    }

    public void startEditMode() {
        editMode = true;
        // The long press that starts editing may go on as the first drag.
        dragPosition = INVALID_POSITION;
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
        requestDisallowInterceptTouchEvent(false);
    }

    public boolean isEditMode() {
        return editMode;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int position = pointToPosition((int) event.getX(), (int) event.getY());
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downPosition = position;
            dragPosition = INVALID_POSITION;
        }
        if (!editMode || !(getAdapter() instanceof DraggableGridAdapter)) {
            return super.onTouchEvent(event);
        }
        DraggableGridAdapter adapter = (DraggableGridAdapter) getAdapter();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                if (dragPosition == INVALID_POSITION && downPosition != INVALID_POSITION && adapter.canDrag(downPosition)) {
                    dragPosition = downPosition;
                    // The views around keep their hands off the drag.
                    requestDisallowInterceptTouchEvent(true);
                }
                if (dragPosition != INVALID_POSITION && position != INVALID_POSITION && position != dragPosition
                        && adapter.canDrop(position)) {
                    adapter.reorder(dragPosition, position);
                    dragPosition = position;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragPosition = INVALID_POSITION;
                downPosition = INVALID_POSITION;
                break;
        }
        return true;
    }
}
