package com.bridelin.rhythmcreator.uinterface;

import android.content.ContentValues;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.ViewPager;

import com.bridelin.rhythmcreator.R;

import tutorial.TutorialPagerAdapter;

/**
 * Help pages over the editor. The start Intent's "contentvalues" extra carries the element type and
 * the screen positions of the controls the pages point at.
 */
public class Activity_mc_ui_tutorial extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mc_ui_tutorial);
        ContentValues contentValues = getIntent().getParcelableExtra("contentvalues");
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TutorialPagerAdapter(this, getSupportFragmentManager(), contentValues));
    }

    public void closeTutorial() {
        finish();
    }
}
