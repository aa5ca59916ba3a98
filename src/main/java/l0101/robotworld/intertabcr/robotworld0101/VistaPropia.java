/*
 * An ImageView that zooms with a two-finger pinch. Every touch goes to a ScaleGestureDetector,
 * whose listener multiplies the stored scale by each gesture step, keeps the result at 1 or more
 * and applies it to both axes around the pinch focus. For example, scale 1.5 with a step of 0.5
 * gives max(1, 0.75) = 1.
 */
package l0101.robotworld.intertabcr.robotworld0101;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

public class VistaPropia extends ImageView {

    float escala = 1f;
    ScaleGestureDetector detector;

    public VistaPropia(Context context, AttributeSet attrs) {
        super(context, attrs);
        detector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector d) {
                //Nunca mas pequeña que la pagina ajustada a la vista
                escala = Math.max(1f, escala * d.getScaleFactor());
                // Moving the pivot to the current focus keeps the zoom centred between the fingers
                // as they move.
                setPivotX(d.getFocusX());
                setPivotY(d.getFocusY());
                setScaleX(escala);
                setScaleY(escala);
                return true;
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        // Returning true claims every gesture, so the detector also receives the later move and
        // pointer events.
        return true;
    }
}
