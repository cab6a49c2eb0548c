/*
 * Base for the app's activities: it passes each new base context through App.getLocalizedContext
 * before attaching it.
 */
package my.tenet.activity;

import android.content.Context;

import androidx.appcompat.app.AppCompatActivity;

import my.tenet.App;

public class BaseActivity extends AppCompatActivity {

  @Override
  protected void attachBaseContext(Context newBase) {
    super.attachBaseContext(App.getLocalizedContext(newBase));
  }

}
