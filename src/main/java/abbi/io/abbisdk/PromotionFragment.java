/*
 * Shows a promotion as a full-screen overlay fragment on top of the current activity. newInstance
 * builds the view state. onCreateView then builds a screen-sized layout, parses the promotion
 * style and applies the background. It asks PromotionViewFactory for the promotion view and adds a
 * close button, a click link and an optional mode label. While a view exists, the fragment listens
 * on BroadcastHub for dismiss and configuration-change keys, and a static flag records whether a
 * promotion is showing. When a walkthrough step targets a view, onStart polls that view's screen
 * position every second and replaces this fragment with a fresh one once the target moves; onStop
 * cancels the polling.
 */
package abbi.io.abbisdk;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Fragment that shows a promotion on top of the current screen.
 */
@SuppressLint("NewApi")
public class PromotionFragment extends Fragment implements BroadcastHub.BroadcastListener {
  /**
   * Static, so it is shared by every instance. onCreateView sets it to true. onDestroyView and the
   * configuration-change broadcast set it to false.
   */
  private static boolean visible;
  /**
   * Black with alpha 200 of 255, about 78% opaque; used as the dim cover when there is no
   * walkthrough step to spotlight.
   */
  private static final int overlayColor;
  private PromotionViewState viewState;
  /**
   * Parsed in onCreateView and stays null until then. applyBackground, onCreateView and onResume
   * read it, so nothing may use it before the view is created.
   */
  private PromotionStyle overlay;
  /**
   * The target's x and y on screen, captured in onStart, are the baseline that TargetViewWatcher
   * compares each new reading against.
   */
  private int[] lastLocation = new int[2];
  /**
   * Created only in onStart when the step has a target view; otherwise it stays null and onStop
   * skips it.
   */
  private Timer positionTimer;

  /**
   * Creates a new instance of PromotionFragment with the received promotion view
   *
   * @param promotion
   */
  public static PromotionFragment newInstance(PromotionViewPojo promotion) {
    // Passing no step meta means no spotlight drawable, no position adjustment and no
    // target-watching timer.
    return newInstance(promotion, null, null);
  }

  /**
   * Creates a new instance of PromotionFragment with the received promotion and
   * meta data
   *
   * @param promotion
   * @param stepData
   */
  public static PromotionFragment newInstance(PromotionViewPojo promotion,
                                              WalkthroughHolderPojo stepData,
                                              WalkthroughMetaPojo stepMeta) {
    PromotionFragment fragment = new PromotionFragment();
    // viewState is set only here; a fragment made through the no-arg constructor has none.
    fragment.viewState = new PromotionViewState(AbbiCore.getApplication(), promotion, stepMeta);

    return fragment;
  }

  /**
   * Fragments need a public empty constructor so the system can recreate them. An instance built
   * this way has a null viewState, so createLayout throws and onCreateView falls back to the
   * default view.
   */
  public PromotionFragment() {
  }

  static {
    overlayColor = Color.argb(200, 0, 0, 0); // "#C8000000";
  }

  /**
   * Creates the root layout, sized to the screen plus any translucent system bars.
   *
   * @param screenSize {@link Point}
   * @return {@link RelativeLayout}
   */
  private RelativeLayout createLayout(Point screenSize) {
    RelativeLayout relativeLayout = new RelativeLayout(getActivity());
    RelativeLayout.LayoutParams layoutparms = new RelativeLayout.LayoutParams(
        screenSize.x,
        screenSize.y);


    // Runs from API 19 up, where a window can draw behind translucent system bars. In that case
    // the layout must be taller than the reported screen. For example, 1920 px plus a 126 px
    // navigation bar gives 2046 px.
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
      // When the window draws the system bar backgrounds itself, only the navigation bar height is
      // added; the status bar branch below is not taken.
      if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS) != 0) {
        layoutparms.height = layoutparms.height + ViewUtils.getDimenPixelSize(getActivity(), "navigation_bar_height");
      } else {
        if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION) != 0)
          layoutparms.height = layoutparms.height + ViewUtils.getDimenPixelSize(getActivity(), "navigation_bar_height");

        // Both translucent flags can be set together, in which case the navigation and status bar
        // heights are both added.
        if ((getActivity().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS) != 0)
          layoutparms.height = layoutparms.height + ViewUtils.getDimenPixelSize(getActivity(), "status_bar_height");
      }
    }

    relativeLayout.setLayoutParams(layoutparms);
    return relativeLayout;
  }

  private void addModeLabel(PromotionViewPojo.PromotionViewType type, ViewGroup viewGroup) {
    // && binds tighter than ||, so the label shows for any PREVIEW type, or for a DEFAULT type
    // when simulation is off and there is no walkthrough step.
    if (type.equals(PromotionViewPojo.PromotionViewType.DEFAULT) && PromotionDecider.simulateEnabled == false && viewState.getStepMeta() == null ||
        type == PromotionViewPojo.PromotionViewType.PREVIEW) {
      final TextView preview = new TextView(ABBI.getApp().getApplicationContext());
      if (PromotionDecider.simulateEnabled == false)
        preview.setText("SIMULATE MODE");
      else
        preview.setText("PREVIEW MODE");

      preview.setTextSize(14);
      preview.setGravity(Gravity.CENTER_HORIZONTAL);
      preview.setTextColor(Color.WHITE);
      preview.setClickable(true);
      preview.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The config fetch and the removal are separate steps: the finally block removes the
          // fragment even when fetchConfig throws.
          try {
            AbbiCore.fetchConfig(false);
          } catch (Exception ex) {
            SdkLogger.logError("createPreviewTextViewIfNeeded#onAction() error: %s", ex.getMessage());
          } finally {
            // isDestroyed exists only from API 17, so older devices check isFinishing alone. The
            // guard avoids committing a transaction on an activity that is being torn down.
            if (!getActivity().isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed())) {
              getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).remove(PromotionFragment.this).commit();
            }
          }
        }
      });

      // The label is full width and 50 dp tall, and it sits 50 dp below the top of the layout.
      RelativeLayout.LayoutParams previewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), 50));
      previewParams.setMargins(0, ViewUtils.dpToPx(ABBI.getApp().getApplicationContext(), 50), 0, 0);
      preview.setLayoutParams(previewParams);
      viewGroup.addView(preview);
    }
  }

  /**
   * Updates the style of the text container's position.
   * In case of a focus on an {@link EditText}, the text is shown in the middle when the
   * target's top is within the upper quarter of the screen, and on the top otherwise.
   *
   * @param promotionStyle - style that describes where to put the text container.
   * @param spotlight      - Wrapper for View.
   */
  private void updatePosition(PromotionStyle promotionStyle, Spotlight spotlight) {
    // EditText case: a top of 400 on a 2000 px screen gives 0.2, below 0.25, so the text goes in
    // the middle. Other views: a target spanning 1200 to 1400 leaves 1200 px above and 600 px
    // below. 1200 > 600, so the text goes on top, in the larger free area.
    int targetviewtop = spotlight.getTargetTop();
    int size = spotlight.getScreenHeight();
    if (spotlight.getTarget() instanceof EditText) {
      if (((float) targetviewtop / (float) size) < 0.25f) promotionStyle.setVAlign("middle");
      else promotionStyle.setVAlign("top");
    } else {
      if (targetviewtop > (spotlight.getScreenHeight() - spotlight.getTargetBottom()))
        promotionStyle.setVAlign("top");
      else promotionStyle.setVAlign("bottom");
    }
  }

  /**
   * Applies the overlay background to the given view.
   *
   * @param parentView
   */
  private void applyBackground(ViewGroup parentView) {
    // With a back cover and a step, the cover is drawn by SpotlightDrawable around the step's
    // target. With a back cover but no step, a plain dim colour is used.
    if (overlay.isShowBackCover()) {
      if (viewState.getStepMeta() != null) {
        ViewUtils.setBackgroundCompat(parentView,
            new SpotlightDrawable(viewState.getStepMeta().getTargetView()));
      } else {
        parentView.setBackgroundColor(overlayColor);
      }
    } else {
      parentView.setBackgroundColor(Color.TRANSPARENT);
    }

    // This changes the parsed style in place. onCreateView calls applyBackground before the
    // factory builds the view, so the new vertical alignment is in effect when the view is
    // created.
    if (viewState.getStepMeta() != null) {
      updatePosition(overlay, viewState.getStepMeta().getTargetView());
    }
  }

  public static boolean isPromotionVisible() {
    return visible;
  }

  @Override
  public void onBroadcastEvent(String key, Bundle data) {
    // A configuration change only clears the visible flag; the fragment itself is not removed
    // here.
    if (key.equals("walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED")) {
      visible = false;
    } else if (key.equals("walkme.sdk.PROMOTION_CALL_DISMISS")) {
      // The catch also covers getActivity or getFragmentManager returning null when the broadcast
      // arrives after the fragment has been detached.
      try {
        if (!getActivity().isFinishing() && (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !getActivity().isDestroyed())) {
          getFragmentManager().beginTransaction().setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out).remove(this).commit();
        }
      } catch (Exception ex) {
        SdkLogger.logError("onBroadcastEvent() trying to remove promotion error: %s", ex.getMessage());
      }
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View defaultView = super.onCreateView(inflater, container, savedInstanceState);
    visible = true;
    // Registered here and unregistered in onDestroyView, so the listener lives exactly as long as
    // the view.
    BroadcastHub.getInstance().register(this, "walkme.sdk.PROMOTION_CALL_DISMISS", "walkme.sdk.BUS_KEY_CONFIGURATION_CHANGED");
    View result;
    try {
      RelativeLayout promoLayout = createLayout(viewState.getScreenSize());
      result = promoLayout;

      // Must run before applyBackground, which reads overlay.
      overlay = StyleParser.parseStyle(viewState.getPromotionJson());

      applyBackground(promoLayout);
      PromotionView promotion = PromotionViewFactory.createPromotionView(getActivity(), viewState, overlay);

      // In each of the three stop cases, result is still the layout with its background but with
      // no promotion added.
      if (promotion == null) {
        SdkLogger.logDebug("onCreateView() stopped. promotion is null.");
      } else if (ViewUtils.isLandscape(getActivity()) && !promotion.getLandscapeSupported()) {
        SdkLogger.logDebug("onCreateView() stopped. promotions isn't supported in landscape " +
            "(screen currently in landscape).");
      } else if (!promotion.getWasCreatedSuccessfully()) {
        SdkLogger.logDebug("onCreateView() stopped. %s returned false.", "promotionView.wasCreatedSuccessfully()");
      } else {
        if (overlay.isShowCloseBtn()) {
          UiViewFactory.addCloseButton(promotion, viewState.getPromotionView(), overlay.isShowBackCover(), viewState.getStepMeta());
        }
        // The whole root layout is passed as the clickable view.
        PromotionClickHandler.getInstance().addLinkFor(viewState, null, overlay.isShowBackCover(), result, true);
        addModeLabel(viewState.getViewType(), promoLayout);
        promoLayout.addView(promotion);
      }
    } catch (Exception ex) {
      // On any failure, listeners are told the promotion is gone. The returned view comes from
      // super, which is null for the base Fragment.
      BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_DESTROYED", null);
      ex.getStackTrace();
      SdkLogger.logError("onCreateView() error: %s", ex.getMessage());
      result = defaultView;
    }
    return result;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
    // The flag is cleared and the listener is unregistered before the destroyed broadcast goes
    // out, so any listener reacting to it already sees no promotion visible.
    visible = false;
    BroadcastHub.getInstance().unregister(PromotionFragment.this);
    BroadcastHub.getInstance().broadcast("walkme.sdk.PROMOTION_DESTROYED", null);
  }

  @Override
  public void onStop() {
    super.onStop();
    // We're canceling the timer only if a promotion is shown on top of a specific target
    // element.
    if (positionTimer != null) {
      positionTimer.cancel();
    }

    if (viewState != null && viewState.getStepMeta() == null) {
      SdkLogger.logDebug("");

    }
  }

  @Override
  public void onResume() {
    super.onResume();
    try {
      // Only walkthrough steps whose target is an EditText get a ClickHandler, built with the
      // step's CTA and the back-cover flag. Any exception, including a null viewState or overlay,
      // is swallowed.
      WalkthroughMetaPojo stepMeta = viewState.getStepMeta();
      if (stepMeta == null) {
        SdkLogger.logDebug("");
        return;
      }
      Spotlight targetView = stepMeta.getTargetView();


      View view = targetView.getTarget();
      if (view != null && view instanceof EditText) {
        ClickHandler.create(view,
            viewState.getViewType(),
            stepMeta.getCta(),
            stepMeta, overlay.isShowBackCover());
      } else {
        SdkLogger.logDebug("");
      }
    } catch (Exception ex) {
      SdkLogger.logDebug("crashed.");
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    if (viewState != null &&
        viewState.getStepMeta() != null &&
        viewState.getStepMeta().getTargetView() != null) {
      View target = viewState.getStepMeta().getTargetView().getTarget();
      if (target != null) {
        // This baseline makes the immediate first check see no movement unless the target has
        // already moved.
        target.getLocationOnScreen(lastLocation);
        positionTimer = new Timer();
        // Runs on the UI thread, handed over by the Timer's own thread, first immediately and
        // then every 1000 ms.
        positionTimer.schedule(new TargetViewWatcher(), 0, 1000);
      }
    }
  }

  /*
  Watches the on-screen location of the spotlight's target view and recreates the
  fragment once the target has moved. The Timer's thread hands each check to the UI thread.
   */
  class TargetViewWatcher extends TimerTask {
    @Override
    public void run() {
      // TimerTask is a Runnable, so the task reposts itself to the main looper, where view access
      // is allowed. That second run passes this check and does the real work.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        new Handler(Looper.getMainLooper()).post(this);
        return;
      }
      int[] location = new int[2];
      viewState.getStepMeta().getTargetView().getTarget().getLocationOnScreen(location);

      // When the position is unchanged, the check ends and waits for the next tick.
      if ((location[0] == lastLocation[0]) && (location[1] == lastLocation[1])) {
        return;
      }

      boolean isSolidActionBar = SdkUtils.hasPlainActionBar(getActivity());
        try {
            // A new Spotlight is measured at the target's current position before the replacement
            // is built, so the replacement lays out against the new location. Its own onStart then
            // records a fresh baseline.
            viewState.getStepMeta().setTargetView(new Spotlight(getActivity(), viewState.getStepMeta().getTargetView().getTarget()));
            // The container is chosen by whether the activity has a plain action bar, so that the
            // replacement goes into the same place.
            int viewId = ViewUtils.getContainerId(getActivity(), isSolidActionBar);
            PromotionFragment fragmentToReplace = PromotionFragment.newInstance(viewState.getPromotionView(), null, viewState.getStepMeta());
            FragmentTransaction transaction = getActivity().getFragmentManager().beginTransaction()
                    .setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
            transaction.replace(viewId, fragmentToReplace);
            // commitAllowingStateLoss does not throw if the timer fires after the activity has
            // saved its state; the transaction may simply be lost on restore.
            transaction.commitAllowingStateLoss();
        } catch (Exception e) {
            SdkLogger.logDebug("TargetViewChangeListener - TimerTask - exception: " + e);
        }
    }
  }
}
