/*
 * Deletes the media URIs passed in the launching intent's "items" extra and reports the outcome
 * through MusicBridge.finishDelete under the intent's "requestId". On API 30 and above it asks the
 * system once for approval of the whole batch. On older versions it deletes items one at a time on
 * MusicBridge's media worker, and asks for approval when a RecoverableSecurityException is thrown.
 * Progress and the approval and cancel flags survive recreation, and complete() reports at most
 * once before finishing.
 */
package jp.elteren.musicplayer;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.RecoverableSecurityException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;

public final class DeleteMediaActivity extends Activity {
  /**
   * Request code that onActivityResult checks to recognise the system approval result.
   */
  private static final int APPROVAL = 1;

  private ArrayList<String> items;
  private ArrayList<String> deleted = new ArrayList<>();
  /**
   * Position of the next URI on the per-item path; it advances only after a delete call returns,
   * so an item that needed approval is retried.
   */
  private int index;
  /**
   * Set by complete() so that late callbacks from background work or the approval dialog do
   * nothing.
   */
  private boolean completed;
  /**
   * True while a background delete runs; a back press then only sets cancelRequested and lets that
   * step stop the loop.
   */
  private boolean deletingItem;
  private boolean cancelRequested;
  private boolean awaitingApproval;

  @Override
  protected void onCreate(Bundle state) {
    super.onCreate(state);

    items = getIntent().getStringArrayListExtra("items");
    // With nothing to delete, the activity finishes without calling finishDelete.
    if (items == null || items.isEmpty()) {
      finish();
      return;
    }
    if (state != null) {
      index = state.getInt("index");
      deleted = state.getStringArrayList("deleted");
      awaitingApproval = state.getBoolean("awaitingApproval");
      cancelRequested = state.getBoolean("cancelRequested");
    }
    // The approval dialog was open before recreation, so its result will arrive in
    // onActivityResult and no new request is started.
    if (awaitingApproval) {
      return;
    }
    if (cancelRequested) {
      complete(true, "");
      return;
    }

    // createDeleteRequest is only available from API 30.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      requestBatch();
    } else {
      deleteNext(false);
    }
  }

  @Override
  protected void onSaveInstanceState(Bundle state) {
    state.putInt("index", index);
    state.putStringArrayList("deleted", new ArrayList<>(deleted));
    state.putBoolean("awaitingApproval", awaitingApproval);
    state.putBoolean("cancelRequested", cancelRequested);
    super.onSaveInstanceState(state);
  }

  private void requestBatch() {
    MusicBridge.runMediaWork(() -> {
      try {
        ArrayList<Uri> uris = new ArrayList<>();
        for (String value : items) {
          uris.add(Uri.parse(value));
        }
        PendingIntent request = MediaStore.createDeleteRequest(
            getContentResolver(), uris);
        requestApproval(request);
      } catch (Exception e) {
        reportError();
      }
    });
  }

  /**
   * When afterApproval is true, the user has already granted access, so a second
   * RecoverableSecurityException becomes an error instead of another prompt.
   */
  private void deleteNext(boolean afterApproval) {
    if (cancelRequested || index >= items.size()) {
      complete(cancelRequested, "");
      return;
    }
    String item = items.get(index);
    deletingItem = true;
    MusicBridge.runMediaWork(() -> {
      try {
        Uri uri = Uri.parse(item);
        // Zero deleted rows still advances index, but the item is not recorded in deleted.
        boolean removed = getContentResolver().delete(uri, null, null) > 0;
        runOnUiThread(() -> {
          // The activity may already be destroyed or completed when the background delete returns.
          if (isDestroyed() || completed) return;
          deletingItem = false;
          if (removed) deleted.add(item);
          index++;
          deleteNext(false);
        });
      } catch (RecoverableSecurityException e) {
        if (afterApproval) reportError();
        else requestApproval(e.getUserAction().getActionIntent());
      } catch (Exception e) {
        reportError();
      }
    });
  }

  private void requestApproval(PendingIntent action) {
    runOnUiThread(() -> {
      if (isDestroyed() || completed) return;
      deletingItem = false;
      // A back press during the background step ends the run as cancelled instead of showing the
      // dialog.
      if (cancelRequested) {
        complete(true, "");
        return;
      }
      try {
        // Set before launching, so onBackPressed and onSaveInstanceState treat the dialog as
        // pending.
        awaitingApproval = true;
        startIntentSenderForResult(
            action.getIntentSender(), APPROVAL, null, 0, 0, 0);
      } catch (Exception e) {
        // A launch failure is reported as not cancelled, with an error message.
        complete(false,
            "Android\u306e\u524a\u9664\u78ba\u8a8d\u3092\u958b\u3051\u307e\u305b\u3093\u3067\u3057\u305f");
      }
    });
  }

  @Override
  public void onBackPressed() {
    cancelRequested = true;
    // Otherwise the running delete's callback or the dialog result sees cancelRequested and
    // completes.
    if (!deletingItem && !awaitingApproval) {
      complete(true, "");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    if (requestCode != APPROVAL) return;
    awaitingApproval = false;
    if (resultCode == RESULT_OK) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Approving the batch request lets the system delete every item, so all of them are
        // recorded as deleted.
        deleted.addAll(items);
        complete(cancelRequested, "");
      } else {
        deleteNext(true);
      }
    } else {
      // A declined dialog counts as a cancel; deleted keeps only items removed before it.
      complete(true, "");
    }
  }

  private void reportError() {
    // A cancelled run reports no error message.
    runOnUiThread(() -> complete(
        cancelRequested,
        cancelRequested ? "" : "一部またはすべての曲を削除できませんでした"));
  }

  private void complete(boolean cancelled, String error) {
    if (completed || isDestroyed()) return;
    completed = true;
    MusicBridge.finishDelete(
        getIntent().getLongExtra("requestId", 0), deleted, cancelled, error);
    finish();
  }
}
