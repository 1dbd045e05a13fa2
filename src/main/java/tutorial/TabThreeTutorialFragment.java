/*
 * The third tutorial page inflates the tab3 layout, reads the ContentValues from its arguments and
 * anchors two HelpTutorial callouts at positions taken from those values, depending on the element
 * type. The got-it button asks the host Activity_mc_ui_tutorial to close the tutorial, and the
 * back button returns the shared ViewPager to page 1.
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

public class TabThreeTutorialFragment extends Fragment {
    TutorialPagerAdapter pagerAdapter;
    int elementType;
    Button gotItButton;
    ImageButton backButton;
    ViewPager viewPager;
    HelpTutorial help1,help2;
    ContentValues contentValues;
    public TabThreeTutorialFragment(){
        super();
    }
    // The values go into the arguments, which the fragment manager keeps when it recreates the
    // page with the constructor above.
    public TabThreeTutorialFragment(ContentValues contentValues){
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
                // Page 1 is the TabTwoTutorialFragment built by TutorialPagerAdapter.getItem, the
                // page before this one.
                viewPager.setCurrentItem(1);
            }
        });

    }
    public  void positionHelpers(){

        // A missing elementtype key gives null, and unboxing it into the int field throws a
        // NullPointerException.
        elementType=contentValues.getAsInteger("elementtype");
        int svx,svy;

        // For type 1, help1 points at the varita position and help2 at the bpm position. Only
        // anchors are set, so text and placement come from the layout. Any type other than 1
        // leaves both anchors unset.
        if (elementType==1){

            svx=contentValues.getAsInteger("varitaposx");
            svy=contentValues.getAsInteger("varitaposy");
            PointF pointF=new PointF(svx,svy);
            help1.setAnchor(pointF);
            svx=contentValues.getAsInteger("bpmposx");
            svy=contentValues.getAsInteger("bpmposy");
            pointF=new PointF(svx,svy);
            help2.setAnchor(pointF);
        } else if (elementType==2){


            svx=contentValues.getAsInteger("varitaposx");
            svy=contentValues.getAsInteger("varitaposy");
            PointF pointF=new PointF(svx,svy);

        }


    }
    public void setPagerAdapter(TutorialPagerAdapter pagerAdapter){

        this.pagerAdapter=pagerAdapter;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view=inflater.inflate(R.layout.tab3_mc_ui_tutorial,container,false);
        // The pager lives in the host activity's layout, so it is found there rather than in this
        // fragment's view.
        viewPager=getActivity().findViewById(R.id.view_pager);
        help1=view.findViewById(R.id.help1);
        help2=view.findViewById(R.id.help2);

        // This must be read before positionHelpers(), which needs both contentValues and the help
        // views found above.
        contentValues=requireArguments().getParcelable("contentvalues");
        positionHelpers();
        gotItButton=view.findViewById(R.id.gotit);
        backButton=view.findViewById(R.id.back);
        setupListeners();
        return view;
    }

}
