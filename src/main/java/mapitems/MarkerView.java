/*
 * Base callout view styled in code: white background, dark text and a small shadow, all sized in
 * density-independent units.
 */
package mapitems;

import android.content.Context;
import android.graphics.Color;
import android.widget.TextView;

/** The callout shown over a selected map item. */
public class MarkerView extends TextView {

    public MarkerView(Context context) {
        super(context);
        // 8 dp; at density 2 this gives 16 px sides, 8 px top and bottom, and elevation 8.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        this.setPadding(padding, padding / 2, padding, padding / 2);
        this.setBackgroundColor(Color.WHITE);
        this.setTextColor(0xFF212121);
        this.setElevation(padding / 2f);
    }
}
