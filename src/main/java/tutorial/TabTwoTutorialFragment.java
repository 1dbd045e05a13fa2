/*
 * The second tutorial page sits between the first and third pages. It inflates the tab2 layout,
 * reads the ContentValues from its arguments and, for element type 3, gives two HelpTutorial
 * callouts their text and places them on the slash and library positions. The back and forward
 * buttons move the shared ViewPager to pages 0 and 2, and the got-it button asks the host
 * Activity_mc_ui_tutorial to close the tutorial. onCreateView must find the forward button and
 * both help views before positionHelpers runs, because that method may hide the button.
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

public class TabTwoTutorialFragment extends Fragment {
    TutorialPagerAdapter pagerAdapter;
    int elementType;
    HelpTutorial help1,help3;
    Button gotItButton;
    ImageButton forwardButton, backButton;
    ContentValues contentValues;
    ViewPager viewPager;
    public TabTwoTutorialFragment(){
        super();
    }
    // The values go into the arguments, which the fragment manager keeps when it recreates the
    // page with the constructor above.
    public TabTwoTutorialFragment(ContentValues contentValues){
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
        backButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                viewPager.setCurrentItem(0);
            }
        });
        forwardButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Page 2 is the TabThreeTutorialFragment created by TutorialPagerAdapter.getItem.
                viewPager.setCurrentItem(2);
            }
        });
    }
    public void positionHelpers(){


        // A missing elementtype key gives null, which throws a NullPointerException when unboxed
        // into the int field.
        elementType=contentValues.getAsInteger("elementtype");

        int svx;
        int svy;
        // Other element types leave both callouts as the layout defines them and keep the forward
        // button visible.
        if (elementType==3){
            String minStr=getString(R.string.rhythmMin);
            // INVISIBLE keeps the button's space in the layout, so the other views do not shift.
            // Hiding it removes this page's button for moving to page 2.
            forwardButton.setVisibility(View.INVISIBLE);
            // These points are used exactly as stored, with no half-width or half-height added as
            // on the first page.
            svx=contentValues.getAsInteger("slashposx");
            svy=contentValues.getAsInteger("slashposy");
            PointF pointF=new PointF(svx,svy);
            help3.setLeftRightOffset(100);
            help3.setTextPosition("bottom");
            help3.setHelpWidth(80);
            help3.setHelptext(getString(R.string.hlpmetric));
            help3.setAnchor(pointF);
            svx=contentValues.getAsInteger("libraryposx");
            svy=contentValues.getAsInteger("libraryposy");
            pointF=new PointF(svx,svy);
            // help1's text sits left of the library point and is 400 wide, while help3 above is 80
            // wide with its text below the slash point.
            help1.setTextPosition("left");
            help1.setLeftRightOffset(-1);
            help1.setHelpWidth(400);
            help1.setHelptext(getString(R.string.hlplibrary));
            help1.setAnchor(pointF);
        }



    }
    public void setPagerAdapter(TutorialPagerAdapter pagerAdapter){

        this.pagerAdapter=pagerAdapter;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.tab2_mc_ui_tutorial,container,false);
        // The pager belongs to the host activity's layout, so it is looked up there and not in
        // this fragment's view.
        viewPager=getActivity().findViewById(R.id.view_pager);
        help1=view.findViewById(R.id.help1);
        help3=view.findViewById(R.id.help3);
        gotItButton=view.findViewById(R.id.gotit);
        forwardButton=view.findViewById(R.id.fordward);
        backButton=view.findViewById(R.id.back);
        contentValues=requireArguments().getParcelable("contentvalues");
        positionHelpers();
        setupListeners();
        return view;
    }
}
