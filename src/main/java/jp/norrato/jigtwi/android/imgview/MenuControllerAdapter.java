/*
 * Passes ImageCanvas tap gestures on to the viewer's menu: each method checks that the canvas
 * exists and has a tag, then asks animateMenu for the wanted visibility.
 */
package jp.norrato.jigtwi.android.imgview;

import android.view.View;

final class MenuControllerAdapter implements MenuController {
        final ImageViewDialog dialog;

        MenuControllerAdapter(ImageViewDialog dialog) {
            this.dialog = dialog;
        }

        /** {@inheritDoc} */
        @Override
        public void hideMenu() {// shrink
            // DismissListener nulls the canvas, and a null tag means there is no menu, so either
            // case ignores the gesture.
            if (dialog.imageCanvas != null && dialog.imageCanvas.getTag() != null) {
                dialog.animateMenu(View.GONE);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void showMenu() {// expand
            if (dialog.imageCanvas != null && dialog.imageCanvas.getTag() != null) {
                dialog.animateMenu(View.VISIBLE);
            }
        }

        /** {@inheritDoc} */
        @Override
        public void toggleMenu() {
            if (dialog.imageCanvas != null && dialog.imageCanvas.getTag() != null) {
                dialog.animateMenu(dialog.menuLayout.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        }
    }
