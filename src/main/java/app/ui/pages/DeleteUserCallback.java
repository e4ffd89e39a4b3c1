/*
 * Reacts to the cloud's answer to a user deletion for its UserPage. On ResultOk the user is
 * cleared on the page and in the shared domain; either way the outcome message is shown and the
 * page is dismissed.
 */
package app.ui.pages;

import app.cloud.ResultCallback;
import app.cloud.ResultCode;
import veldenia.ambi.R;
import veldenia.ambi.ui.Casa;

public final class DeleteUserCallback implements ResultCallback {
  public final UserPage owner;

  @Override
  public final void onResult(ResultCode result, Object data) {
    UserPage host = this.owner;
    int messageRes;
    if(result == ResultCode.ResultOk) {
      host.setUser(null, false);
      Casa.instance.domain.setUser(null);
      messageRes = R.string.user_delete_success;
    } else {
      messageRes = R.string.user_delete_failed;
    }

    host.showError(messageRes);
    host.dismiss();
  }

  public DeleteUserCallback(UserPage owner) {
    this.owner = owner;
  }
}
