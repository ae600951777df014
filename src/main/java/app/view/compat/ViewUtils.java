/*
 * Static facade over per-API view helpers. Class initialization picks one implementation by SDK
 * level, and every alpha, bounds and matrix call is forwarded to it. It also exposes two
 * animatable properties: one routes transition alpha through the same implementation, the other
 * routes clip bounds through ViewCompat. Overlay wrappers are created on demand.
 */
package app.view.compat;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.os.Build;
import android.util.Property;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;

class ViewUtils {
   /**
    * Set only in the static block. That block runs during class initialization, so IMPL is
    * assigned before any static method here can be reached.
    */
   private static ViewUtilsImpl IMPL;
   static final Property<View, Float> TRANSLATION_ALPHA;
   static final Property<View, Rect> CLIP_BOUNDS;

   static void clearNonTransitionAlpha(@NonNull View view) {
      IMPL.clearNonTransitionAlpha(view);
   }

   /**
    * Each call creates a new wrapper object.
    */
   static ViewOverlay getOverlay(@NonNull View view) {
      return new DefaultViewOverlay(view);
   }

   static float getTransitionAlpha(@NonNull View view) {
      return IMPL.getTransitionAlpha(view);
   }

   static WindowOverlay getWindowOverlay(@NonNull View view) {
      return new DefaultWindowOverlay(view);
   }

   static void saveNonTransitionAlpha(@NonNull View view) {
      IMPL.saveNonTransitionAlpha(view);
   }

   static void setLeftTopRightBottom(@NonNull View view, int left, int top, int right, int bottom) {
      IMPL.setLeftTopRightBottom(view, left, top, right, bottom);
   }

   static void setTransitionAlpha(@NonNull View view, float alpha) {
      IMPL.setTransitionAlpha(view, alpha);
   }

   static void setTransitionVisibility(@NonNull View view, int visibility) {
      IMPL.setTransitionVisibility(view, visibility);
   }

   static void transformMatrixToGlobal(@NonNull View view, @NonNull Matrix matrix) {
      IMPL.transformMatrixToGlobal(view, matrix);
   }

   static void transformMatrixToLocal(@NonNull View view, @NonNull Matrix matrix) {
      IMPL.transformMatrixToLocal(view, matrix);
   }

   static {
      // The SDK level is read once, at class initialization, and that choice holds for every later
      // call.
      if (Build.VERSION.SDK_INT >= 29) {
         IMPL = new ViewUtilsApi29();
      } else {
         IMPL = new ViewUtilsApi21();
      }

      // Lets an animator drive transition alpha by name. Both get and set go through the selected
      // implementation rather than the view's plain alpha.
      TRANSLATION_ALPHA = new Property<View, Float>(Float.class, "translationAlpha") {
         @Override
         public Float get(@NonNull View view) {
            return ViewUtils.getTransitionAlpha(view);
         }

         @Override
         public void set(@NonNull View view, @NonNull Float value) {
            ViewUtils.setTransitionAlpha(view, value);
         }
      };
      CLIP_BOUNDS = new Property<View, Rect>(Rect.class, "clipBounds") {
         @Override
         public Rect get(@NonNull View view) {
            return ViewCompat.getClipBounds(view);
         }

         @Override
         public void set(@NonNull View view, @NonNull Rect bounds) {
            ViewCompat.setClipBounds(view, bounds);
         }
      };
   }
}
