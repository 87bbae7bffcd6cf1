/*
 * Shows the imprint screen. The header title gets the app version appended, and a transparent
 * WebView loads the language-dependent imprint link. A sponsor logo is then added. A feedback
 * action opens a chooser for a plain-text mail with the version in the subject. A static counter
 * tracks instances created and not yet finalized.
 */
package de.lornelor.skiresort.view;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import de.lornelor.skiresort.R;
import de.lornelor.skiresort.SkiresortApplication;
import de.lornelor.skiresort.helpers.ActivityHelper;
import de.lornelor.skiresort.helpers.Constants;
import de.lornelor.skiresort.helpers.LanguageHelper;

public class ImpressumActivity extends SkiresortBaseActivity {
    private WebView webView;
    /**
     * Incremented in the constructor and decremented in finalize, under the class lock in both
     * places because finalizers run on a different thread.
     */
    static int instances = 0;

    public ImpressumActivity() {
        synchronized (ImpressumActivity.class) {
            instances++;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // a child activity asked this one to close as well
        if (requestCode == Constants.REQUEST_EXIT && resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_impressum);

        TextView tv = (TextView) findViewById(R.id.header_title_text);
        // The trim drops the trailing space after the version, and the leading one too if the
        // title text is empty.
        tv.setText((tv.getText() + " (V" + SkiresortApplication.getVersion() + ") ").trim());

        webView = (WebView) findViewById(R.id.impressumWebView);
        // Evaluates to 0x00FFFFFF: alpha 0, so the page background shows through.
        webView.setBackgroundColor(0x00 << 24 | 255 << 16 | 255 << 8 | 255);//0000 transparent, 0xFF white
        webView.loadUrl(LanguageHelper.getImpressumLink());

        ActivityHelper.addSponsorLogo(this);

    }


    /**
     * Builds an ACTION_SEND intent of type text/plain with one recipient and a subject that
     * carries the app version. The chooser lets the user pick the sending app.
     */
    public void feedback(View sender) {
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String[] recipients = {"feedback@mail.example"};
        emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "App-Feedback: app.example (V" + SkiresortApplication.getVersion() + ")");
        emailIntent.setType("text/plain");
        startActivity(Intent.createChooser(emailIntent, "Feedback ..."));
    }

    /**
     * Runs only when the garbage collector finalizes this object, so the counter can stay high for
     * a while after the activity is gone.
     */
    @Override
    protected void finalize() throws Throwable {
        synchronized (ImpressumActivity.class) {
            instances--;
        }
        super.finalize();
    }
}
