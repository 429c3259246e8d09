/*
 * First-run onboarding that pages through four fixed slides in a ViewPager2, with a row of dot
 * indicators and one action button. The button moves to the next slide. On the last slide it
 * clears the "first_time" preference and replaces this screen with LoginAppActivity. The call
 * order in onCreate matters: the adapter is built before the dots, and the dots are built before
 * the first one is highlighted.
 */
package com.weltevio.tecnolikeplus.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager2.widget.ViewPager2;

import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.adapters.OnBoardingAdapter;
import com.weltevio.tecnolikeplus.models.OnBoardingItems;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

public class PresentacionAppActivity extends AppCompatActivity {

    private OnBoardingAdapter onBoardingAdapter;
    private LinearLayout layoutOnBoardingIndicators;
    private MaterialButton materialButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        layoutOnBoardingIndicators = findViewById(R.id.layoutOnBoardIndicator);
        materialButton = findViewById(R.id.buttonOnBoardAction);

        // The adapter must exist before setupOnBoardingIndicators, which sizes the dot row from
        // its item count.
        setupOnBoardingItems();
        final ViewPager2 onBoardingViewPager = findViewById(R.id.onboardingViewPager);
        onBoardingViewPager.setAdapter(onBoardingAdapter);

        setupOnBoardingIndicators();
        // Runs after the dots are added, because it walks the layout's children; this also sets
        // the first button label.
        setCurrentOnBoardingIndicator(0);

        onBoardingViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                setCurrentOnBoardingIndicator(position);
            }
        });

        materialButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Advances while a next page exists. With four slides, from page 2 the check is 3
                // < 4 and it moves to page 3; from page 3 it is 4 < 4, so the else branch ends
                // onboarding.
                if (onBoardingViewPager.getCurrentItem() + 1 < onBoardingAdapter.getItemCount()) {
                    onBoardingViewPager.setCurrentItem(onBoardingViewPager.getCurrentItem() + 1);
                } else {

                    // Saving false keeps the onboarding from showing again. apply writes to disk
                    // in the background.
                    getSharedPreferences("com.weltevio.tecnolikeplus", Context.MODE_PRIVATE).edit()
                            .putBoolean("first_time", false)
                            .apply();
                    Intent intent = new Intent(PresentacionAppActivity.this, LoginAppActivity.class);
                    // Extras tell LoginAppActivity that it was opened from the first-run flow.
                    intent.putExtra("mostrarBoton", true);
                    intent.putExtra("isFirstTime", true);
                    startActivity(intent);
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    finish();
                }
            }
        });

    }

    /**
     * Builds the four slides from string resources, all with the same logo image, in display
     * order. The list is then wrapped in the adapter.
     */
    private void setupOnBoardingItems() {

        List<OnBoardingItems> onBoardingItemsList = new ArrayList<>();

            /* ITEM 1*/
        OnBoardingItems itemFirst = new OnBoardingItems();
        itemFirst.setTitle(getResources().getString(R.string.primer_item_title));
        itemFirst.setDescripcion(getResources().getString(R.string.primer_item_description));
        itemFirst.setImage(R.drawable.splash_logo);

            /* ITEM 2*/
        OnBoardingItems itemSecond = new OnBoardingItems();
        itemSecond.setTitle(getResources().getString(R.string.segundo_item_title));
        itemSecond.setDescripcion(getResources().getString(R.string.segundo_item_description));
        itemSecond.setImage(R.drawable.splash_logo);

            /* ITEM 3*/
        OnBoardingItems itemThird = new OnBoardingItems();
        itemThird.setTitle(getResources().getString(R.string.tercer_item_title));
        itemThird.setDescripcion(getResources().getString(R.string.tercer_item_description));
        itemThird.setImage(R.drawable.splash_logo);

            /* ITEM 4*/
        OnBoardingItems itemFour = new OnBoardingItems();
        itemFour.setTitle(getResources().getString(R.string.cuarto_item_title));
        itemFour.setDescripcion(getResources().getString(R.string.cuarto_item_description));
        itemFour.setImage(R.drawable.splash_logo);


        onBoardingItemsList.add(itemFirst);
        onBoardingItemsList.add(itemSecond);
        onBoardingItemsList.add(itemThird);
        onBoardingItemsList.add(itemFour);

        onBoardingAdapter = new OnBoardingAdapter(onBoardingItemsList);

    }

    /**
     * Adds one inactive dot per adapter item to the indicator row. All dots share one LayoutParams
     * with 8-pixel side margins.
     */
    private void setupOnBoardingIndicators() {

        ImageView[] indiatos = new ImageView[onBoardingAdapter.getItemCount()];

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );

        layoutParams.setMargins(8, 0, 8, 0);
        for (int i = 0; i < indiatos.length; i++) {

            indiatos[i] = new ImageView(getApplicationContext());
            indiatos[i].setImageDrawable(ContextCompat.getDrawable(
                    getApplicationContext(),
                    R.drawable.onboaring_indicator_inactive
            ));
            indiatos[i].setLayoutParams(layoutParams);
            layoutOnBoardingIndicators.addView(indiatos[i]);

        }

    }

    /**
     * Marks the dot at index as active and all others as inactive. The button reads "comenzar" on
     * the last page (index 3 of four) and "siguiente" on any other page.
     */
    private void setCurrentOnBoardingIndicator(int index) {

        int childcount = layoutOnBoardingIndicators.getChildCount();

        for (int i = 0; i < childcount; i++) {

            ImageView imageView = (ImageView) layoutOnBoardingIndicators.getChildAt(i);

            if (i == index) {
                imageView.setImageDrawable(
                        ContextCompat.getDrawable(
                                getApplicationContext(),
                                R.drawable.onboaring_idicator_active
                        )
                );
            } else {
                imageView.setImageDrawable(
                        ContextCompat.getDrawable(
                                getApplicationContext(),
                                R.drawable.onboaring_indicator_inactive
                        )
                );
            }

        }

        if (index == onBoardingAdapter.getItemCount() - 1) {
            materialButton.setText(getString(R.string.mensaje_comenzar));
        } else {
            materialButton.setText(getString(R.string.mensaje_siguiente));
        }

    }

}
