/*
 * A simple dialog with no title bar that shows the string passed to its constructor and closes
 * when its OK button is pressed.
 */
package cylerel.android.yt3d.UI;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import cylerel.android.yt3d.R;

public class InfoDialog extends Dialog implements View.OnClickListener {
    private String info;

    public InfoDialog(Context context, String info) {
        super(context);
        this.info = info;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this call
        // must stay ahead of the next line.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.layout_dialog_info);

        Button btn = findViewById(R.id.layout_dialog_info_button_ok);
        btn.setOnClickListener(this);

        TextView txt = findViewById(R.id.layout_dialog_info_textview_info);
        txt.setText(info);

    }

    @Override
    public void onClick(View v) {
        // Only the OK button registers this listener, so this handles just that button.
        dismiss();
    }

}
