/*
 * Shows the promotion layout as its own screen and finishes it when the view with id close, which
 * the layout must contain, is tapped.
 */
package shapes.com.miabellallc;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

/** The promotion screen that the promotion setting opens. */
public class MBPA extends Activity {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.promotion);
    findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });
  }
}
