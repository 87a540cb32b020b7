/*
 * Shows HTML held in a raw resource as styled text. setHtml has readHtml read the whole resource
 * as a UTF-8 string, then converts it with Html.fromHtml and sets the result as the view's text.
 */
package com.rennevia.widget;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.rennevia.io.IOUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;

public class HtmlView extends TextView {

    public HtmlView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public HtmlView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HtmlView(Context context) {
        super(context);
    }

    public void setHtml(int htmlResId) {
        String htmlValue = readHtml(htmlResId);
        setText(Html.fromHtml(htmlValue));
    }

    private String readHtml(int resId) {
        String html = null;
        InputStream openRawResource = null;
        StringWriter writer = null;
        try {
            openRawResource = getContext().getResources().openRawResource(resId);
            writer = new StringWriter();
            // Decodes as UTF-8, so the resource must be saved in that encoding or characters may
            // be garbled.
            IOUtils.copy(openRawResource, writer, "UTF-8");
            html = writer.toString();
        } catch (IOException e) {
            // Wrapping the IOException keeps setHtml free of a throws clause; on failure setText
            // is never reached and the text stays unchanged.
            throw new RuntimeException(e);
        } finally {
            // Runs after success or failure, so the resource stream is released either way.
            IOUtils.closeQuietly(openRawResource);
            IOUtils.closeQuietly(writer);
        }

        return html;
    }
}
