/*
 * The first tutorial page inflates the tab1 layout, reads the ContentValues stored in its
 * arguments and, in positionHelpers(), points the HelpTutorial callouts at screen positions
 * computed from those values. The element type decides which callouts get their own text and
 * anchors. The got-it button asks the host Activity_mc_ui_tutorial to close the tutorial, and the
 * forward button moves the shared ViewPager to the next page. onCreateView must read the arguments
 * and find the help views before positionHelpers runs.
 */
package tutorial;

import android.content.ContentValues;
import android.graphics.PointF;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.bridelin.rhythmcreator.R;
import com.bridelin.rhythmcreator.uinterface.Activity_mc_ui_tutorial;
import com.bridelin.rhythmcreator.uinterface.common.components.HelpTutorial;

public class TabOneTutorialFragment extends Fragment {
    TutorialPagerAdapter pagerAdapter;
    boolean hasContent;
    HelpTutorial help1,help2,help3,help4;
    Button gotItButton;
    int elementType;
    ImageButton forwardButton;
    ContentValues contentValues;
    ViewPager viewPager;
    public TabOneTutorialFragment(){
        super();
    }
    // The values go into the arguments, which the fragment manager keeps when it recreates the
    // page with the constructor above.
    public TabOneTutorialFragment(ContentValues contentValues){
        super();
        Bundle arguments=new Bundle();
        arguments.putParcelable("contentvalues",contentValues);
        setArguments(arguments);
    }
    private void setupListeners(){
        gotItButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // getActivity() returns the host activity
                ((Activity_mc_ui_tutorial)getActivity()).closeTutorial();
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Page 1 is the TabTwoTutorialFragment that TutorialPagerAdapter.getItem builds
                // for that position.
                viewPager.setCurrentItem(1);
            }
        });
    }
    public void positionHelpers(){
        // Every key read in this method must be present. getAsBoolean and getAsInteger return null
        // for a missing key, and unboxing that null into a primitive throws a
        // NullPointerException.
        hasContent=contentValues.getAsBoolean("hasContent");
        int ex;
        int ey;

        elementType=contentValues.getAsInteger("elementtype");

        // Anchor x starts a fifth of the way across the rectangle given by chposx and chwidth.
        // With content it moves to the middle: chposx 100 and chwidth 200 give 140 without content
        // and 200 with it.
        ex=contentValues.getAsInteger("chposx")+contentValues.getAsInteger("chwidth")/5;

        if (hasContent){

            ex=contentValues.getAsInteger("chposx")+contentValues.getAsInteger("chwidth")/2;
        }

        // Anchor y is the vertical middle of the same rectangle, chposy plus half of chheight.
        ey=contentValues.getAsInteger("chposy")+contentValues.getAsInteger("chheight")/2;
        PointF libraryAnchor=new PointF(ex,ey);
        // Only element type 3 sets up help2, help3 and help4 here. For other types they keep
        // whatever the layout gives them.
        if (elementType==3){
            String minStr=getString(R.string.rhythmMin);
            int varx=contentValues.getAsInteger("varitaposx");
            int vary=contentValues.getAsInteger("varitaposy");
            PointF pointF=new PointF(varx,vary);
            help4.setLeftRightOffset(0);
            help4.setTextPosition("left");
            help4.setHelpWidth(80);
            // The rhythmMin string is passed as a format argument into both the varita and the
            // save help texts.
            help4.setHelptext(getString(R.string.hlpvaritamel,minStr));
            help4.setAnchor(pointF);
            help1.setHelptext(getString(R.string.hlprhythmnote));
            help1.setTextPosition("top");
            int svx=contentValues.getAsInteger("saveposx");
            int svy=contentValues.getAsInteger("saveposy");
           pointF=new PointF(svx,svy);
            help2.setHelptext(getString(R.string.hlpmusicsave,minStr));
            help2.setTextPosition("top");
            help2.setLeftRightOffset(-100);
            help2.setAnchor(pointF);
            // The add-row anchor is the centre of its rectangle; for example, addposx 50 and
            // addposw 40 give x 70.
            svx=   contentValues.getAsInteger("addposx")+contentValues.getAsInteger("addposw")/2;
            svy=   contentValues.getAsInteger("addposy")+contentValues.getAsInteger("addposh")/2;
            pointF=new PointF(svx,svy);
            help3.setHelptext(getString(R.string.hlpaddrow));
            help3.setTextPosition("top");
            help3.setLeftRightOffset(0);
            help3.setAnchor(pointF);
        }
        // This runs after the branch, so help1 points at the library anchor for every element
        // type, with or without the type 3 text.
        help1.setAnchor(libraryAnchor);
    }
    public void setPagerAdapter(TutorialPagerAdapter pagerAdapter){

        this.pagerAdapter=pagerAdapter;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.tab1_mc_ui_tutorial,container,false);
        // requireActivity() returns the host activity
        viewPager=requireActivity().findViewById(R.id.view_pager);
        help1=view.findViewById(R.id.help1);
        help2=view.findViewById(R.id.help2);
        help3=view.findViewById(R.id.help3);
        help4=view.findViewById(R.id.help4);
        contentValues=requireArguments().getParcelable("contentvalues");
        positionHelpers();
        gotItButton=view.findViewById(R.id.gotit);
        forwardButton=view.findViewById(R.id.fordward);
        setupListeners();
        return view;
    }
}
