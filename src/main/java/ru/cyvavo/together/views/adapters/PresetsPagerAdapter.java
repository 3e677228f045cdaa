/*
 * Runs a four-page preset picker in which each page holds two EditTexts styled from
 * PresetsGenerator's overlay pair for that position. The two TextWatchers supplied by the host are
 * attached to every page when it is created and removed when it is destroyed, so any page feeds
 * the same two watchers. restoreState stashes typed text for one page, and instantiateItem uses
 * that text once, the first time that page is created.
 */
package ru.cyvavo.together.views.adapters;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import ru.cyvavo.together.R;
import ru.cyvavo.together.model.Model;
import ru.cyvavo.together.model.database.tables.TextOverlay;
import ru.cyvavo.together.utils.PresetsGenerator;

public class PresetsPagerAdapter extends PagerAdapter {
  public static final int SIZE = 4;
  private Context mContext;
  private final float downscale;
  private TextWatcher mFirstTextWatcher;
  private TextWatcher mSecondTextWatcher;
  private String mFirstText;
  private String mSecondText;
  private LayoutInflater mInflater;
  private int mPageIndex;

  public PresetsPagerAdapter(Context context, TextWatcher firstTextWatcher, TextWatcher secondaryTextWatcher){
    mContext = context;
    mFirstTextWatcher = firstTextWatcher;
    mSecondTextWatcher = secondaryTextWatcher;
    // Scales preset text sizes to the screen relative to a 1280-pixel width. For example, a width
    // of 720 gives 0.5625, so size 40 becomes 22.5.
    downscale = Model.getInstance().deviceInfo.displayWidth / 1280.0f;
    mInflater = LayoutInflater.from(mContext);
  }

  @Override
  public Object instantiateItem(ViewGroup container, int position) {
    // Inflated without a parent; container.addView below attaches the page.
    View localView = mInflater.inflate(R.layout.preset_view, null, true);
    // Reads elements 0 and 1, so the preset for each position must supply at least two overlays.
    TextOverlay[] preset = PresetsGenerator.getOverLayForPresetPosition(mContext, position);
    // first text
    EditText mPresetText1 = (EditText) localView.findViewById(R.id.preset_text_1);
    mPresetText1.addTextChangedListener(mFirstTextWatcher);
    mPresetText1.setTextColor(preset[0].textColor);
    mPresetText1.setHint(preset[0].text);
    mPresetText1.setHintTextColor(preset[0].textColor);
    mPresetText1.setTextSize(((float)preset[0].textSize) * downscale);
    mPresetText1.setTypeface(preset[0].typeface);

    // second text
    EditText mPresetText2 = (EditText) localView.findViewById(R.id.preset_text_2);
    mPresetText2.addTextChangedListener(mSecondTextWatcher);
    mPresetText2.setTextColor(preset[1].textColor);
    mPresetText2.setHint(preset[1].text);
    mPresetText2.setTextSize(((float)preset[1].textSize) * downscale);
    mPresetText2.setHintTextColor(preset[1].textColor);
    mPresetText2.setTypeface(preset[1].typeface);

    // Restored text goes only to the matching page. The stash is then cleared and the index set to
    // -1, so a page created again later starts empty.
    if(mPageIndex == position) {
      if(mFirstText != null) {
        mPresetText1.setText(mFirstText);
        // Puts the cursor at the end of the restored text.
        mPresetText1.setSelection(mFirstText.length());
      }
      if(mSecondText != null) {
        mPresetText2.setText(mSecondText);
        mPresetText2.setSelection(mSecondText.length());
      }
      mFirstText = null;
      mSecondText = null;
      mPageIndex = -1;
    }

    container.addView(localView);
    return localView;
  }

  @Override
  public int getCount() {
    return SIZE;
  }

  @Override
  public boolean isViewFromObject(View view, Object object) {
    // instantiateItem returns the page view itself as the key, so comparing the two is enough.
    return view.equals(object);
  }

  @Override
  public void destroyItem(ViewGroup container, int position, Object object) {
    if (object != null){
      // Detaching the watchers stops a destroyed page from still reporting edits to the host.
      EditText mPresetText1 = (EditText) ((View)object).findViewById(R.id.preset_text_1);
      mPresetText1.removeTextChangedListener(mFirstTextWatcher);
      mPresetText1.setOnTouchListener(null);

      EditText mPresetText2 = (EditText) ((View)object).findViewById(R.id.preset_text_2);
      mPresetText2.removeTextChangedListener(mSecondTextWatcher);
      mPresetText2.setOnTouchListener(null);
    container.removeView((View) object);
    }
  }

  /**
   * Must be called before the target page is created, or the stash waits for that page to be
   * created again.
   */
  public final void restoreState(int pageIndex, String firstText, String secondaryText) {
    mPageIndex = pageIndex;
    mSecondText = secondaryText;
    mFirstText = firstText;
  }

  /**
   * Drops the context and watchers.
   */
  public final void onDestroy() {
    mContext = null;
    mFirstTextWatcher = null;
    mSecondTextWatcher = null;
  }

  private View.OnTouchListener mTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
          if(event.getAction() == MotionEvent.ACTION_MOVE)
            return false;
          else return v.onTouchEvent(event);
        }
  };

}
