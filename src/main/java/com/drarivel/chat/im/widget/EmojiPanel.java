/*
 * Builds a paged emoji keyboard and feeds the taps into an EditText. init loads the emoji list and
 * finds the pager and indicator in the activity. setupViewPager then inserts a delete key into the
 * last slot of each page and cuts the list into 28-item pages, each shown as a 7-column grid.
 * Every page adapter gets the same click handler, which either appends the tapped emoji or sends a
 * backspace. init must run after the activity's layout containing vp_emoji and ind_emoji has been
 * inflated, because the views are looked up there.
 */
package com.drarivel.chat.im.widget;

import android.app.Activity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.drarivel.chat.im.emoji.Emoji;
import com.drarivel.chat.im.emoji.EmojiAdapter;
import com.drarivel.chat.im.emoji.EmojiRepository;
import com.drarivel.chat.im.adapter.ViewPagerAdapter;
import com.drarivel.video.R;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.listener.OnItemClickListener;

import java.util.ArrayList;
import java.util.List;

public class EmojiPanel {
    private Activity activity;
    private EditText inputEditText;
    private ViewPager viewPager;
    private IndicatorView indicator;
    private LayoutInflater inflater;
    private ViewPagerAdapter pagerAdapter;
    /**
     * This is the list returned by EmojiRepository, and insertDeleteKeys changes it in place. Each
     * page adapter receives a subList view of it.
     */
    private List<Emoji> emojis;
    private List<View> pages;

    /**
     * The constructor only stores references. Nothing is looked up or built until init runs.
     */
    public EmojiPanel(Activity activity, EditText inputEditText) {
        this.activity = activity;
        this.inputEditText = inputEditText;
    }

    /**
     * One handler is used for every page. The position it receives counts within that page's own
     * slice, which is why the item is read from the adapter's data.
     */
    private void bindItemClick(EmojiAdapter adapter) {
        adapter.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter baseQuickAdapter, View view, int position) {
                // Code 0 marks the delete key. It sends a KEYCODE_DEL ACTION_DOWN event,
                // so the EditText removes text just like a backspace.
                if (((Emoji) baseQuickAdapter.getData().get(position)).getCode() == 0) {
                    EmojiPanel.this.inputEditText.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
                } else {
                    // append always adds at the end of the text, whatever the cursor position.
                    EmojiPanel.this.inputEditText.append(((Emoji) baseQuickAdapter.getData().get(position)).getEmojiText());
                }
            }
        });
    }

    // Inserts a delete key at the end of every page.
    private void insertDeleteKeys() {
        Emoji deleteKey = new Emoji();
        deleteKey.setCode(0);
        deleteKey.setResId(0);
        // The page count is taken before any insertion, at 27 emojis and a delete key a page. For
        // example, with 60 emojis there are 3 pages, and delete keys go at 27, at 55, and at the
        // end (62), giving 63 items. One shared Emoji object is inserted each time.
        int pageCount = (int) Math.ceil((emojis.size() * 1.0d) / ((7 * 4 - 1) * 1.0d));
        // For every page except the last, index i*28-1 is the last slot of page i. This index
        // already accounts for the keys inserted on earlier pages, since each of those insertions
        // shifted later items by one.
        for (int i = 1; i < pageCount + 1; i++) {
            List<Emoji> list = emojis;
            int pageSize = 7 * 4;
            list.add(i == pageCount ? list.size() : (i * pageSize) + -1, deleteKey);
        }
    }

    private void setupViewPager() {
        insertDeleteKeys();
        buildPages();
        this.viewPager.setAdapter(this.pagerAdapter);
        this.viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                EmojiPanel.this.indicator.setCurrentIndicator(position);
            }
        });
        // The dot count follows the adapter's page count, and the highlighted dot starts at the
        // pager's current item.
        this.indicator.setIndicatorCount(this.viewPager.getAdapter().getCount());
        this.indicator.setCurrentIndicator(this.viewPager.getCurrentItem());
    }

    private void buildPages() {
        // The pages are counted after the delete keys are inserted, so each one holds exactly 28
        // items. With 63 items, ceil(63/28) gives 3 pages, sliced as [0,28), [28,56) and [56,63).
        int pageCount = (int) Math.ceil((emojis.size() * 1.0d) / ((7 * 4) * 1.0d));
        for (int i = 0; i < pageCount; i++) {
            // The pager is passed only as the parent for layout parameters; the page is not
            // attached here.
            RecyclerView page = (RecyclerView) this.inflater.inflate(R.layout.item_emoji_vprecy, this.viewPager, false);
            page.setLayoutManager(new GridLayoutManager(this.activity, 7));
            // The last page takes whatever remains up to the end of the list, and every other page
            // takes a full 28-item slice. Each slice is a subList view of emojis, so any later
            // change to the size of emojis would invalidate these views.
            EmojiAdapter adapter = i == pageCount + (-1) ? new EmojiAdapter(this.emojis.subList(i * (7 * 4), this.emojis.size()), i, 7 * 4) : new EmojiAdapter(this.emojis.subList(i * (7 * 4), (i + 1) * (7 * 4)), i, 7 * 4);
            bindItemClick(adapter);
            page.setAdapter(adapter);
            this.pages.add(page);
        }
    }

    public void init() {
        this.emojis = EmojiRepository.getInstance().getEmojis();
        this.viewPager = this.activity.findViewById(R.id.vp_emoji);
        this.indicator = this.activity.findViewById(R.id.ind_emoji);
        this.inflater = LayoutInflater.from(this.activity);
        this.pages = new ArrayList<>();
        this.pagerAdapter = new ViewPagerAdapter(this.pages);
        setupViewPager();
    }
}
