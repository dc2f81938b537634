/*
 * Starts the tutorial activity directly and checks that its pager holds three untitled pages in
 * order, then pages through them.
 */
package fr.draroria.Adapters;

import android.content.Intent;

import androidx.viewpager.widget.ViewPager;

import org.junit.Test;

import java.util.List;

import fr.draroria.Activities.Tutorial.TutorialActivity;
import fr.draroria.AppTest;
import fr.draroria.R;

import static org.junit.Assert.assertEquals;

public class TutorialPagerAdapterTest extends AppTest {

    @Test
    public void theThreeTutorialPagesInOrder() {
        TutorialActivity tutorial = start(TutorialActivity.class, new Intent(context(), TutorialActivity.class));
        ViewPager pager = tutorial.findViewById(R.id.am_view_pager);
        assertEquals(List.of("TutorialPage1Fragment", "TutorialPage2Fragment", "TutorialPage3Fragment"), MainPagerAdapterTest.pages(pager));
        // the scroll listener casts each page as it goes
        pager.setCurrentItem(1, false);
        pager.setCurrentItem(2, false);
        assertEquals(2, pager.getCurrentItem());
    }
}
