/*
 * Binds CarNoteFragment to the fragment_car_note layout. onCreate briefly makes this instance's
 * notifier the current one while init_ registers the fragment, and then restores the previous
 * notifier. onViewCreated fires the notifier, and onViewChanged finds the note and
 * existDescription views in contentView_ before calling main. onDestroyView drops all three view
 * references.
 */
package com.draralor.automap.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draralor.automap.R;

import org.androidannotations.api.builder.FragmentBuilder;
import org.androidannotations.api.view.HasViews;
import org.androidannotations.api.view.OnViewChangedListener;
import org.androidannotations.api.view.OnViewChangedNotifier;

public final class CarNoteFragment_ extends CarNoteFragment implements HasViews, OnViewChangedListener {

   private final OnViewChangedNotifier onViewChangedNotifier_ = new OnViewChangedNotifier();
   /**
    * Holds the inflated root view. It is null before onCreateView and after onDestroyView, and
    * internalFindViewById depends on that.
    */
   private View contentView_;

   @Override
   public void onCreate(Bundle savedInstanceState) {
      // The notifier that was current before is kept so it can be reinstated once the superclass
      // onCreate finishes.
      OnViewChangedNotifier previousNotifier = OnViewChangedNotifier.replaceNotifier(onViewChangedNotifier_);
      init_(savedInstanceState);
      super.onCreate(savedInstanceState);
      OnViewChangedNotifier.replaceNotifier(previousNotifier);
   }

   @Override
   public <T extends View> T internalFindViewById(int id) {
      // Lookups made before the view exists, or after it is destroyed, return null rather than
      // throwing.
      if (contentView_ == null) {
         return null;
      }
      return (T) contentView_.findViewById(id);
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      contentView_ = super.onCreateView(inflater, container, savedInstanceState);
      // The layout is inflated only when the superclass returned no view, and it is not attached
      // to the container here.
      if (contentView_ == null) {
         contentView_ = inflater.inflate(R.layout.fragment_car_note, container, false);
      }
      return contentView_;
   }

   @Override
   public void onDestroyView() {
      super.onDestroyView();
      contentView_ = null;
      // Clearing these references stops the fragment from keeping the old view hierarchy alive
      // between onDestroyView and a later onCreateView.
      note = null;
      existDescription = null;
   }

   private void init_(Bundle savedInstanceState) {
      OnViewChangedNotifier.registerOnViewChangedListener(this);
   }

   @Override
   public void onViewCreated(View view, Bundle savedInstanceState) {
      super.onViewCreated(view, savedInstanceState);
      onViewChangedNotifier_.notifyViewChanged(this);
   }

   public static CarNoteFragment_.FragmentBuilder_ builder() {
      return new CarNoteFragment_.FragmentBuilder_();
   }

   @Override
   public void onViewChanged(HasViews hasViews) {
      // Both views have to be assigned before main runs, because main writes to them.
      note = ((TextView) hasViews.internalFindViewById(R.id.note));
      existDescription = ((TextView) hasViews.internalFindViewById(R.id.existDescription));
      main();
   }

   public static class FragmentBuilder_ extends FragmentBuilder<CarNoteFragment_.FragmentBuilder_, CarNoteFragment> {


      @Override
      public CarNoteFragment build() {
         // Creates the binding subclass and passes it the builder's argument bundle.
         CarNoteFragment_ fragment_ = new CarNoteFragment_();
         fragment_.setArguments(args);
         return fragment_;
      }
   }

}
