/*
 * Callback that ignores the flag it receives. It starts endlessly looping, counter-rotating gear
 * animations on its FirmwareUpdatePage, then makes that page the update session's pending
 * connection and starts the session.
 */
package app.ui.pages;

import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;
import app.bluetooth.device.ResultCallback;

public final class GearAnimator implements ResultCallback {
  public final FirmwareUpdatePage owner;

  @Override
  public final void onResult(boolean active) {
    FirmwareUpdatePage host = this.owner;
    // A gear is only started when it has no animation, so repeated calls leave a running rotation
    // alone.
    if(host.gearImage.getAnimation() == null) {
      Animation clockwise = AnimationUtils.loadAnimation(Casa.instance, R.anim.rotate_gear_cw);
      // -1 equals Animation.INFINITE, so the rotation never stops by itself.
      clockwise.setRepeatCount(-1);
      host.gearImage.startAnimation(clockwise);
    }

    if(host.gearImage2.getAnimation() == null) {
      Animation counterClockwise = AnimationUtils.loadAnimation(Casa.instance, R.anim.rotate_gear_ccw);
      counterClockwise.setRepeatCount(-1);
      host.gearImage2.startAnimation(counterClockwise);
    }

    host.updateSession.pendingConnection = host;
    host.updateSession.start();
  }

  public GearAnimator(FirmwareUpdatePage owner) {
    this.owner = owner;
  }
}
