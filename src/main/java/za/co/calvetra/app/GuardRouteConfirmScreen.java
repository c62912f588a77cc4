/*
 * Shows a car screen that asks for a yes or no, with a title, a message and a confirm button.
 * Confirm runs the supplied action and then returns to the root screen. Cancel and the back header
 * action pop only this screen and do not run the action.
 */
package za.co.calvetra.app;

import androidx.annotation.NonNull;
import androidx.car.app.CarContext;
import androidx.car.app.Screen;
import androidx.car.app.model.Action;
import androidx.car.app.model.MessageTemplate;
import androidx.car.app.model.Template;

final class GuardRouteConfirmScreen extends Screen {
    private final String title;
    private final String message;
    private final String confirmLabel;
    /**
     * Held until the confirm action is tapped; it runs once per tap.
     */
    private final Runnable onConfirm;

    GuardRouteConfirmScreen(
            @NonNull CarContext carContext,
            @NonNull String title,
            @NonNull String message,
            @NonNull String confirmLabel,
            @NonNull Runnable onConfirm
    ) {
        super(carContext);
        this.title = title;
        this.message = message;
        this.confirmLabel = confirmLabel;
        this.onConfirm = onConfirm;
    }

    @NonNull
    @Override
    public Template onGetTemplate() {
        return new MessageTemplate.Builder(message)
                .setTitle(title)
                .setHeaderAction(Action.BACK)
                .addAction(new Action.Builder()
                        .setTitle(confirmLabel)
                        .setOnClickListener(() -> {
                            // The action runs to completion before popToRoot removes this screen
                            // and every screen above root.
                            onConfirm.run();
                            getScreenManager().popToRoot();
                        })
                        .build())
                .addAction(new Action.Builder()
                        .setTitle("Cancel")
                        .setOnClickListener(() -> getScreenManager().pop())
                        .build())
                .build();
    }
}
