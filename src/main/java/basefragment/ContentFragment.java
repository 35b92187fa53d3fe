/*
 * Builds its view in code: a white vertical column holding a bold title, a subtitle and a WebView
 * that fills the rest. The WebView loads the HTML file whose path newInstance stored in the
 * arguments. Keeping the values in the arguments lets them survive when the framework re-creates
 * the fragment.
 */
package basefragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;

/**
 * A guide page (an HTML file) under the two banner texts.
 */
public class ContentFragment extends BaseFragment {
    private static final String ARG_PATH = "path";
    private static final String ARG_TITLE = "title";
    private static final String ARG_SUBTITLE = "subTitle";

    /**
     * A public no-argument constructor is required for the framework to re-create the fragment;
     * newInstance is the way to pass the page and texts.
     */
    public ContentFragment() {
    }

    public static ContentFragment newInstance(File htmlFile, String title, String subTitle) {
        ContentFragment fragment = new ContentFragment();
        Bundle arguments = new Bundle();
        // A null file stores a null path, which leaves the WebView blank.
        arguments.putString(ARG_PATH, htmlFile != null ? htmlFile.getPath() : null);
        arguments.putString(ARG_TITLE, title);
        arguments.putString(ARG_SUBTITLE, subTitle);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        // Without arguments, an empty Bundle returns null for every key, so both labels are hidden
        // and nothing loads.
        Bundle arguments = this.getArguments() != null ? this.getArguments() : new Bundle();
        // This is 8 dp in pixels: at density 2.0 the padding is 16 px on the sides and 8 px above
        // and below each label.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        // Keeps taps from reaching the map underneath.
        root.setClickable(true);

        root.addView(this.createLabel(context, arguments.getString(ARG_TITLE), 18, padding));
        root.addView(this.createLabel(context, arguments.getString(ARG_SUBTITLE), 14, padding));

        WebView webView = new WebView(context);
        // Needed for the WebView to read the guide page from app storage through a file URL.
        webView.getSettings().setAllowFileAccess(true);
        // Height 0 with weight 1 gives the WebView all the height left under the labels.
        root.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1.0F));
        String path = arguments.getString(ARG_PATH);
        if (path != null) {
            webView.loadUrl("file://" + path);
        }
        return root;
    }

    private TextView createLabel(Context context, String text, int sizeSp, int padding) {
        TextView label = new TextView(context);
        label.setText(text);
        label.setTextColor(Color.BLACK);
        label.setTextSize(sizeSp);
        label.setPadding(padding, padding / 2, padding, padding / 2);
        // Only the title size, 18, is bold; the subtitle at 14 stays normal.
        if (sizeSp > 14) {
            label.setTypeface(Typeface.DEFAULT_BOLD);
        }
        // A null or empty text hides the label, so it leaves no padded empty row.
        label.setVisibility(text == null || text.isEmpty() ? View.GONE : View.VISIBLE);
        return label;
    }

    @Override
    protected String getFragmentTag() {
        return "ContentFragment";
    }
}
