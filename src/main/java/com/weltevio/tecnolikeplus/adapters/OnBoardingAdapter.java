/*
 * Shows each OnBoardingItems entry as one page, inflating the same item_onboarding layout for
 * every position. The holder looks up its three views once, when it is created, and
 * setOnBoardingData copies the title, description and image into them on each bind. The caller's
 * list is read directly for both the count and binding, so its size is the number of pages, and an
 * empty list shows none.
 */
package com.weltevio.tecnolikeplus.adapters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.weltevio.tecnolikeplus.R;
import com.weltevio.tecnolikeplus.models.OnBoardingItems;

import java.util.List;

/**
 * ViewPager2 adapter for the onboarding: one page per item, with its title, description and image.
 */
public class OnBoardingAdapter extends RecyclerView.Adapter<OnBoardingAdapter.OnBoardingViewHolder> {

    private List<OnBoardingItems> onBoardingItems;

    public OnBoardingAdapter(List<OnBoardingItems> onBoardingItems) {
        this.onBoardingItems = onBoardingItems;
    }

    @NonNull
    @Override
    public OnBoardingViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_onboarding, parent, false);
        return new OnBoardingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull OnBoardingViewHolder holder, int position) {
        holder.setOnBoardingData(onBoardingItems.get(position));
    }

    @Override
    public int getItemCount() {
        return onBoardingItems.size();
    }

    public static class OnBoardingViewHolder extends RecyclerView.ViewHolder {
        private TextView textTitle;
        private TextView textDescription;
        private ImageView imageOnBoarding;

        OnBoardingViewHolder(@NonNull View itemView) {
            super(itemView);
            textTitle = itemView.findViewById(R.id.textTitleOnBoarding);
            textDescription = itemView.findViewById(R.id.textDescriptionOnBoarding);
            imageOnBoarding = itemView.findViewById(R.id.imageOnBoarding);
        }

        void setOnBoardingData(OnBoardingItems onBoardingItem) {
            textTitle.setText(onBoardingItem.getTitle());
            textDescription.setText(onBoardingItem.getDescripcion());
            // The image is given as a resource id, not a bitmap or a URL.
            imageOnBoarding.setImageResource(onBoardingItem.getImage());
        }
    }
}
