/*
 * Holds a group of constraint widgets that are solved together along one orientation: 0
 * horizontal, 1 vertical, 2 both. RunBuilder fills runs through addWidget. It merges runs through
 * bindTarget, which copies this run's widgets into the target and re-tags each widget's group id.
 * measure resets the given LinearSystem, solves only this run's widgets with their container,
 * keeps a snapshot of each widget's solved anchors, and returns the container's extent. Each run's
 * id comes from a static counter, so ids rise in the order runs are created.
 */
package n;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

import androidx.constraintlayout.core.LinearSystem;
import androidx.constraintlayout.core.widgets.Chain;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;

/**
 * A group of widgets solved together in one orientation
 */
public class ChainRun {
    /**
     * Shared by all instances. Each constructor takes the current value and then increments it.
     */
    static int runCounter = 0;

    ArrayList<ConstraintWidget> widgets = new ArrayList<>();
    int orientation;
    boolean resolved = false;
    /**
     * Stays null until measureChain runs, and each measure replaces it with a new list.
     */
    ArrayList<WidgetSnapshot> snapshots = null;
    /**
     * The id of the run that bindTarget last merged this run into, or -1 if the run has not been
     * bound.
     */
    private int targetId = -1;
    int id = runCounter++;

    /**
     * Records the solved values of a widget's five anchors right after minimize. The widget is
     * held through a WeakReference, so the snapshot does not keep it reachable.
     */
    class WidgetSnapshot {
        WeakReference<ConstraintWidget> widgetRef;
        int left;
        int top;
        int right;
        int bottom;
        int baseline;
        int mode;

        public WidgetSnapshot(ConstraintWidget widget, LinearSystem system, int orientation) {
            widgetRef = new WeakReference<>(widget);
            left = system.getObjectVariableValue(widget.mLeft);
            top = system.getObjectVariableValue(widget.mTop);
            right = system.getObjectVariableValue(widget.mRight);
            bottom = system.getObjectVariableValue(widget.mBottom);
            baseline = system.getObjectVariableValue(widget.mBaseline);
            mode = orientation;
        }
    }

    public ChainRun(int orientation) {
        this.orientation = orientation;
    }

    /**
     * Used only by toString. Any value outside 0 to 2 prints as "Unknown".
     */
    private String orientationName() {
        String name;
        if (orientation == 0) {
            name = "Horizontal";
        } else if (orientation == 1) {
            name = "Vertical";
        } else if (orientation == 2) {
            name = "Both";
        } else {
            name = "Unknown";
        }
        return name;
    }

    /**
     * Duplicates are rejected using equals. RunBuilder relies on the false return to stop walking
     * a widget it has already added, and this is what ends its recursion.
     */
    public boolean addWidget(ConstraintWidget widget) {
        if (widgets.contains(widget)) {
            return false;
        }
        widgets.add(widget);
        return true;
    }

    /**
     * After an earlier bindTarget, copies any widgets added since then into that target again. A
     * run with no widgets removes itself from the list instead.
     */
    public void resolveTarget(ArrayList<ChainRun> runs) {
        int count = widgets.size();

        if (targetId != -1 && count > 0) {
            for (int i = 0; i < runs.size(); i++) {
                ChainRun target = runs.get(i);
                if (targetId == target.id) {
                    bindTarget(orientation, target);
                }
            }
        }
        if (count == 0) {
            runs.remove(this);
        }
    }

    public int getId() {
        return id;
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * An empty run returns 0 and does not touch the solver.
     */
    public int measure(LinearSystem system, int orientation) {
        int count = widgets.size();
        if (count == 0)
            return 0;
        return measureChain(system, widgets, orientation);
    }

    private int measureChain(LinearSystem system, ArrayList<ConstraintWidget> widgets, int orientation) {
        int chainPosition = 0;
        int chainSize = 0;
        int count = widgets.size();
        // The first widget's parent must be a ConstraintWidgetContainer, or the cast throws.
        ConstraintWidgetContainer container = (ConstraintWidgetContainer) widgets.get(0).getParent();
        // Resetting first leaves only this run and its container in the system, so other runs'
        // constraints do not affect the result.
        system.reset();
        container.addToSolver(system, false);
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = widgets.get(i);
            widget.addToSolver(system, false);
        }
        if (orientation == 0 && container.mHorizontalChainsSize > 0) {
            Chain.applyChainConstraints(container, system, widgets, 0);
        }
        if (orientation == 1 && container.mVerticalChainsSize > 0) {
            Chain.applyChainConstraints(container, system, widgets, 1);
        }
        // A solver failure is only printed, so the values read afterwards reflect whatever state
        // the system holds.
        try {
            system.minimize();
        } catch (Exception e) {
            e.printStackTrace();
        }
        snapshots = new ArrayList<>();
        for (int i = 0; i < widgets.size(); i++) {
            ConstraintWidget widget = widgets.get(i);
            WidgetSnapshot snapshot = new WidgetSnapshot(widget, system, orientation);
            snapshots.add(snapshot);
        }
        // Orientation 0 reads left and right. Any other value, including 2, reads top and bottom.
        // For example, left 0 and right 320 give 320. The system is reset again so the next
        // measure starts empty.
        if (orientation == 0) {
            chainPosition = system.getObjectVariableValue(container.mLeft);
            chainSize = system.getObjectVariableValue(container.mRight);
            system.reset();
        } else {
            chainPosition = system.getObjectVariableValue(container.mTop);
            chainSize = system.getObjectVariableValue(container.mBottom);
            system.reset();
        }
        return chainSize - chainPosition;
    }

    /**
     * Each widget is copied into the target, with duplicates skipped, and its group field is
     * pointed at the target's id: horizontalGroup for orientation 0, verticalGroup otherwise. This
     * run keeps its own widgets, and callers remove it from the run list.
     */
    public void bindTarget(int orientation, ChainRun target) {
        for (ConstraintWidget widget : widgets) {
            target.addWidget(widget);
            if (orientation == 0) {
                widget.horizontalGroup = target.getId();
            } else {
                widget.verticalGroup = target.getId();
            }
        }
        targetId = target.id;
    }

    public void setResolved(boolean resolved) {
        this.resolved = resolved;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        String representation = orientationName() + " [" + id + "] <";
        for (ConstraintWidget widget : widgets) {
            representation += " " + widget.getDebugName();
        }
        representation += " >";
        return representation;
    }
}
