package drag;

import android.graphics.Point;
import android.view.View;

/** The drag shadow of a note: the note itself, held at the given touch point. */
public class DragShadow extends View.DragShadowBuilder {
    private final int touchX;
    private final int touchY;

    public DragShadow(View note, int touchX, int touchY) {
        super(note);
        this.touchX = touchX;
        this.touchY = touchY;
    }

    @Override
    public void onProvideShadowMetrics(Point outShadowSize, Point outShadowTouchPoint) {
        View view = getView();
        outShadowSize.set(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1));
        outShadowTouchPoint.set(touchX, touchY);
    }
}
