/*
 * Generated AndroidAnnotations subclass that carries out what the annotations on NotificationRow
 * describe: it inflates the layout once, looks up the annotated views, wires the avatar click to
 * visitUser and then calls init. Each constructor registers the instance with its own notifier.
 * The views are bound only when onFinishInflate runs. The framework calls it when the row is
 * inflated from XML, while code must use a build method, which calls it directly.
 */
package com.lorvitec.paymovie.chat;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvitec.paymovie.R;
import com.lorvitec.paymovie.user.UserAvatarView;

import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

/**
 * annotation processing 產生的 NotificationRow 子類別
 */

public final class NotificationRow_ extends NotificationRow
    implements HasViews, OnViewChangedListener {

  /**
   * Keeps the layout from being inflated twice when onFinishInflate is called by both build and
   * the framework.
   */
  private boolean alreadyInflated_ = false;

  private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();

  public NotificationRow_(Context context) {
    super(context);
    init_();
  }

  public NotificationRow_(Context context, AttributeSet attrs) {
    super(context, attrs);
    init_();
  }

  public NotificationRow_(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init_();
  }

  public static NotificationRow build(Context context) {
    NotificationRow_ instance = new NotificationRow_(context);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onFinishInflate() {
    if (!alreadyInflated_) {
      alreadyInflated_ = true;
      inflate(getContext(), R.layout.notifaction_row, this);
      // Triggers onViewChanged on this instance, so the fields are bound before
      // super.onFinishInflate runs.
      onViewChangedNotifier_.notifyViewChanged(this);
    }
    super.onFinishInflate();
  }

  private void init_() {
    // Swaps in this instance's notifier only for the registration, then restores whatever notifier
    // was active. The listener thus lands on onViewChangedNotifier_, and any registration already
    // in progress is left undisturbed.
    OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
    OnViewChangedNotifier.registerOnViewChangedListener(this);
    OnViewChangedNotifier.replaceNotifier(previousNotifier);
  }

  public static NotificationRow build(Context context, AttributeSet attrs) {
    NotificationRow_ instance = new NotificationRow_(context, attrs);
    instance.onFinishInflate();
    return instance;
  }

  public static NotificationRow build(Context context, AttributeSet attrs, int defStyle) {
    NotificationRow_ instance = new NotificationRow_(context, attrs, defStyle);
    instance.onFinishInflate();
    return instance;
  }

  @Override
  public void onViewChanged(HasViews hasViews) {
    timestampTextView = ((TextView) hasViews.findViewById(R.id.notificationRowTimestamp));
    button = ((Button) hasViews.findViewById(R.id.notificationRowButton));
    messageTextView = ((TextView) hasViews.findViewById(R.id.notificationRowText));
    rootView = hasViews.findViewById(R.id.rootView);
    headImageView = ((UserAvatarView) hasViews.findViewById(R.id.notificationRowAvatar));
    // The click listener is attached only if the layout contains the avatar view.
    if (headImageView != null) {
      headImageView.setOnClickListener(new OnClickListener() {

        @Override
        public void onClick(View view) {
          visitUser();
        }
      }
      );
    }
    // init runs last, so the button is already bound when it is hidden.
    init();
  }

}
