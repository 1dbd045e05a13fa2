package tutorial;

import android.content.ContentValues;
import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

public class TutorialPagerAdapter extends FragmentPagerAdapter {
    ContentValues contentValues;
    /**
     * Indexed by position, so it must hold as many entries as getCount() returns.
     */
    private static final String [] TAB_TITLES= new String[]{

            "TAB1", "TAB2", "TAB3"
    };
    private final Context context;
    TabOneTutorialFragment tabOne;
    TabTwoTutorialFragment tabTwo;
    TabThreeTutorialFragment tabThree;
    public TutorialPagerAdapter(Context context, FragmentManager fm, ContentValues contentValues)
    {
        super(fm);
        this.context=context;
        this.contentValues=contentValues;
    }
    // Title of the page at the given position.
    @Override
    public CharSequence getPageTitle(int position) {
        return TAB_TITLES[position];
    }

    // Creates the fragment shown on the page at the given position.
    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // Every call builds a new fragment and overwrites the matching field. All pages share the
        // same ContentValues instance.
        switch (position) {
            case 0:
                tabOne=new TabOneTutorialFragment(contentValues);
                tabOne.setPagerAdapter(this);
                fragment=tabOne;
                break;
            case 1:
                tabTwo=new TabTwoTutorialFragment(contentValues);
                tabTwo.setPagerAdapter(this);
               fragment=tabTwo;
                break;
            case 2:
                tabThree=new TabThreeTutorialFragment(contentValues);
                tabThree.setPagerAdapter(this);
                fragment=tabThree;
                break;
                    default:
                // A position outside 0..2 yields null.
                fragment=null;

        }
        return fragment;
    }
    // Number of pages.
    @Override
    public int getCount() {
        // Must match TAB_TITLES and the cases handled in getItem().
        return 3;
    }
}
