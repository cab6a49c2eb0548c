/*
 * Shows a seek bar set to the stored widget opacity and a label that follows it as "N%". OK stores
 * the bar's value, redraws all widgets and closes. Leaving any other way stores nothing.
 */
package my.tenet.activity;

import android.os.Bundle;
import android.widget.SeekBar;
import android.widget.TextView;

import my.tenet.MyWidgetProvider;
import my.tenet.R;

/**
 * Chooses how transparent the widgets' background is (0 opaque to 100 transparent).
 */
public class OpacityConfigActivity extends BaseActivity {

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_opacity_config);

    SeekBar seek = findViewById(R.id.opacitySeek);
    TextView value = findViewById(R.id.opacityValue);
    seek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Also fires for setProgress from code, not only for drags.
        value.setText(progress + "%");
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) { }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) { }
    });
    seek.setProgress(MyWidgetProvider.getWidgetOpacity());
    // setProgress calls the listener only when the value changes, so a stored 0 on a bar already
    // at 0 would leave the label unset; this line fills it regardless.
    value.setText(seek.getProgress() + "%");

    findViewById(R.id.opacityOk).setOnClickListener(v -> {
      // Stored before the refresh, so the widgets redraw with the new value.
      MyWidgetProvider.setWidgetOpacity(seek.getProgress());
      MyWidgetProvider.refreshAllWidgets();
      finish();
    });
  }
}
