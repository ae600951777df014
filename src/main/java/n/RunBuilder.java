/*
 * Tries to size a wrap-content container by splitting its children into independent runs and
 * solving each run on its own. applyWrapRuns first gives up if any child fails needsResolution or
 * is a Flow. Otherwise it sorts guidelines, helpers and unattached widgets, then seeds resolveRun
 * from them and from the dependents of the container's anchors, first for the horizontal pass and
 * then for the vertical one. resolveRun follows anchor dependents recursively through addToRun,
 * stamping each widget's group field with its run id and merging runs when it reaches a widget
 * already stamped with another. The largest measured run in each wrap-content dimension then fixes
 * the container's width or height.
 */
package n;

import java.util.ArrayList;
import java.util.Set;

import androidx.constraintlayout.core.widgets.Barrier;
import androidx.constraintlayout.core.widgets.ConstraintAnchor;
import androidx.constraintlayout.core.widgets.ConstraintWidget;
import androidx.constraintlayout.core.widgets.ConstraintWidgetContainer;
import androidx.constraintlayout.core.widgets.Flow;
import androidx.constraintlayout.core.widgets.Guideline;
import androidx.constraintlayout.core.widgets.HelperWidget;
import androidx.constraintlayout.core.widgets.analyzer.BasicMeasure;

public class RunBuilder {
    public static ChainRun resolveRun(
        ConstraintWidget widget,
        int orientation,
        ArrayList<ChainRun> runs,
        ChainRun currentRun) {
        // This is the widget's run id for the given orientation, where -1 means no run has claimed
        // the widget yet.
        int currentRunRange = (orientation == 0) ? widget.horizontalGroup : widget.verticalGroup;
        boolean findNextRun = true;
        ChainRun run = currentRun;
        int runRange = currentRunRange;
        // The widget already belongs to a run other than currentRun. If that run is in the list,
        // currentRun is folded into it and dropped, and the walk continues in the found run. If it
        // is not found, the walk stays in currentRun.
        if (runRange != -1 && (currentRun == null || runRange != currentRun.id)) {
            for (int i = 0; i < runs.size(); i++) {
                ChainRun targetRun = runs.get(i);
                if (targetRun.getId() == runRange) {
                    if (currentRun != null) {
                        currentRun.bindTarget(orientation, targetRun);
                        runs.remove(currentRun);
                    }
                    run = targetRun;
                    break;
                }
            }
        } else if (runRange != -1) {
            // Current widget is already associated with the current run
            findNextRun = false;
        }
        // findNextRun is false only when the widget is already stamped with currentRun's id, which
        // stops the walk from revisiting it.
        if (findNextRun) {
            // When there is no run yet, a helper can join the run of one of its dependents, found
            // through findGroupInDependents. Otherwise a new run is created, and in both cases the
            // run is appended to the list.
            if (run == null) {
                if (widget instanceof HelperWidget) {
                    HelperWidget helper = (HelperWidget) widget;
                    int widgetId = helper.findGroupInDependents(orientation);
                    if (widgetId != -1) {
                        // Found one for this helper widget
                        for (int i = 0; i < runs.size(); i++) {
                            ChainRun r = runs.get(i);
                            if (r.getId() == widgetId) {
                                run = r;
                                break;
                            }
                        }
                    }
                }
                if (run == null) {
                    run = new ChainRun(orientation);
                }
                runs.add(run);
            }
            // A false result means the widget was already in this run, so its anchors are not
            // walked again. This ends the recursion on cyclic anchor references.
            if (run.addWidget(widget)) {
                if (widget instanceof Guideline) {
                    Guideline guideline = (Guideline) widget;
                    ConstraintAnchor anchor = guideline.getAnchor();
                    // A guideline's dependents are walked in the orientation opposite to its own:
                    // guideline orientation 0 walks with 1, and any other value walks with 0.
                    int guidelineOrientation =
                            guideline.getOrientation() == 0
                                    ? 1
                                    : 0;
                    addToRun(anchor, guidelineOrientation, runs, run);
                }
                // Horizontal runs follow the left and right dependents. Vertical runs follow the
                // top, baseline and bottom dependents. The center anchor is followed in both
                // orientations.
                if (orientation == 0) {
                    widget.horizontalGroup = run.getId();
                    addToRun(widget.mLeft, orientation, runs, run);
                    addToRun(widget.mRight, orientation, runs, run);
                } else {
                    widget.verticalGroup = run.getId();
                    addToRun(widget.mTop, orientation, runs, run);
                    addToRun(widget.mBaseline, orientation, runs, run);
                    addToRun(widget.mBottom, orientation, runs, run);
                }
                addToRun(widget.mCenter, orientation, runs, run);
            }
        }
        return run;
    }

    /**
     * Resolves the run of every widget with an anchor on this one.
     */
    private static void addToRun(ConstraintAnchor anchor, int orientation, ArrayList<ChainRun> runs, ChainRun run) {
        // A null dependents set ends this branch. Otherwise each dependent's owner is resolved
        // into the same run, which is the recursive step.
        if (anchor.getDependents() != null) {
            for (ConstraintAnchor dependent : anchor.getDependents()) {
                resolveRun(dependent.mOwner, orientation, runs, run);
            }
        }
    }

    /**
     * Adds the helper's widgets to run, then resolves the run of each of them.
     */
    private static void updateRuns(HelperWidget helper, ArrayList<ChainRun> runs, int orientation, ChainRun run) {
        // All of the helper's widgets are added before any are resolved. Because they are already
        // in the run, the second loop changes something only for widgets stamped with another run,
        // and that run then absorbs this one.
        for (int i = 0; i < helper.mWidgetsCount; i++) {
            run.addWidget(helper.mWidgets[i]);
        }
        for (int i = 0; i < helper.mWidgetsCount; i++) {
            resolveRun(helper.mWidgets[i], orientation, runs, run);
        }
    }

    /**
     * A linear search by id that returns null when no run in the list has that id.
     */
    private static ChainRun findRun(ArrayList<ChainRun> runs, int id) {
        int count = runs.size();
        for (int i = 0; i < count; i++) {
            ChainRun run = runs.get(i);
            if (id == run.id) {
                return run;
            }
        }
        return null;
    }

    public static boolean applyWrapRuns(
            ConstraintWidgetContainer container, BasicMeasure.Measurer measurer) {
        ArrayList<ConstraintWidget> widgets = container.getChildren();
        int count = widgets.size();

        // First we ensure we have the stuff we want...
        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = widgets.get(i);
            if (!needsResolution(
                    container.getHorizontalDimensionBehaviour(),
                    container.getVerticalDimensionBehaviour(),
                    widget.getHorizontalDimensionBehaviour(),
                    widget.getVerticalDimensionBehaviour())) {
                return false;
            }
            if (widget instanceof Flow) {
                // we have a flow; we can't apply this optimization
                return false;
            }
        }

        // Measure the widgets that don't need resolution and sort the rest into groups.
        ArrayList<Guideline> horizontalGuidelines = null;
        ArrayList<HelperWidget> horizontalHelpers = null;
        ArrayList<ConstraintWidget> horizontalWidgets = null;

        ArrayList<Guideline> verticalGuidelines = null;
        ArrayList<HelperWidget> verticalHelpers = null;
        ArrayList<ConstraintWidget> verticalWidgets = null;

        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = widgets.get(i);
            if (!needsResolution(
                    container.getHorizontalDimensionBehaviour(),
                    container.getVerticalDimensionBehaviour(),
                    widget.getHorizontalDimensionBehaviour(),
                    widget.getVerticalDimensionBehaviour())) {
                ConstraintWidgetContainer.measure(
                        0, widget, measurer, container.mMeasure,
                        BasicMeasure.Measure.SELF_DIMENSIONS);
            }

            // Guidelines are sorted by their own orientation, 0 or 1. Later, the vertical ones
            // seed horizontal runs and the horizontal ones seed vertical runs.
            boolean isGuideline = widget instanceof Guideline;
            if (isGuideline) {
                Guideline guideline = (Guideline) widget;
                if (guideline.getOrientation() == 0) {
                    if (horizontalGuidelines == null) {
                        horizontalGuidelines = new ArrayList<>();
                    }
                    horizontalGuidelines.add(guideline);
                }
                if (guideline.getOrientation() == 1) {
                    if (verticalGuidelines == null) {
                        verticalGuidelines = new ArrayList<>();
                    }
                    verticalGuidelines.add(guideline);
                }
            }

            // A barrier joins only the lists for the sides it covers. Every other helper joins
            // both.
            if (widget instanceof HelperWidget) {
                if (widget instanceof Barrier) {
                    Barrier barrier = (Barrier) widget;
                    // Left and right barriers join horizontal runs; top and bottom barriers join
                    // vertical runs.
                    if (barrier.getBarrierType() == Barrier.LEFT || barrier.getBarrierType() == Barrier.RIGHT) {
                        if (horizontalHelpers == null) {
                            horizontalHelpers = new ArrayList<>();
                        }
                        horizontalHelpers.add(barrier);
                    }
                    if (barrier.getBarrierType() == Barrier.TOP || barrier.getBarrierType() == Barrier.BOTTOM) {
                        if (verticalHelpers == null) {
                            verticalHelpers = new ArrayList<>();
                        }
                        verticalHelpers.add(barrier);
                    }
                } else {
                    // add it to both the horizontal and vertical runs
                    HelperWidget helper = (HelperWidget) widget;
                    if (horizontalHelpers == null) {
                        horizontalHelpers = new ArrayList<>();
                    }
                    horizontalHelpers.add(helper);

                    if (verticalHelpers == null) {
                        verticalHelpers = new ArrayList<>();
                    }
                    verticalHelpers.add(helper);
                }
            }

            // A widget with no left or right target is reached by no horizontal anchor walk, so it
            // seeds a horizontal run of its own. Guidelines and barriers are left out.
            if (widget.mLeft.mTarget == null && widget.mRight.mTarget == null && !isGuideline && !(widget instanceof Barrier)) {
                if (horizontalWidgets == null) {
                    horizontalWidgets = new ArrayList<>();
                }
                horizontalWidgets.add(widget);
            }

            // The vertical check also requires that there is no baseline target, because baseline
            // is walked in vertical runs.
            if (widget.mTop.mTarget == null && widget.mBottom.mTarget == null && widget.mBaseline.mTarget == null && !isGuideline && !(widget instanceof Barrier)) {
                if (verticalWidgets == null) {
                    verticalWidgets = new ArrayList<>();
                }
                verticalWidgets.add(widget);
            }
        }

        // Seeding order matters: the first seed to reach a widget creates its run, and later seeds
        // that reach it only look up that run or merge into it.
        ArrayList<ChainRun> runGroups = new ArrayList<>();
        if (verticalGuidelines != null) {
            for (Guideline guideline : verticalGuidelines) {
                resolveRun(guideline, 0, runGroups, null);
            }
        }

        if (horizontalHelpers != null) {
            for (HelperWidget helper : horizontalHelpers) {
                ChainRun run = resolveRun(helper, 0, runGroups, null);
                updateRuns(helper, runGroups, 0, run);
                // If updateRuns merged this run into another, targetId is now set, so
                // resolveTarget copies its widgets to that run again. An emptied run is removed.
                run.resolveTarget(runGroups);
            }
        }

        // Look for terminal widgets
        ConstraintAnchor anchor = container.getAnchor(ConstraintAnchor.Type.LEFT);
        // Each widget attached to the container's left anchor is resolved with no current run, so
        // an already stamped widget is only looked up.
        if (anchor.getDependents() != null) {
            Set<ConstraintAnchor> dependents = anchor.getDependents();
            for (ConstraintAnchor dependent : dependents) {
                ConstraintWidget widget = dependent.mOwner;
                resolveRun(widget, 0, runGroups, null);
            }
        }
        anchor = container.getAnchor(ConstraintAnchor.Type.RIGHT);
        // The same seeding is repeated for widgets attached to the container's right anchor.
        if (anchor.getDependents() != null) {
            Set<ConstraintAnchor> dependents = anchor.getDependents();
            for (ConstraintAnchor dependent : dependents) {
                ConstraintWidget widget = dependent.mOwner;
                resolveRun(widget, 0, runGroups, null);
            }
        }
        anchor = container.getAnchor(ConstraintAnchor.Type.CENTER);
        // Widgets attached to the container's center anchor are seeded in this horizontal pass and
        // again in the vertical pass below.
        if (anchor.getDependents() != null) {
            Set<ConstraintAnchor> dependents = anchor.getDependents();
            for (ConstraintAnchor dependent : dependents) {
                ConstraintWidget widget = dependent.mOwner;
                resolveRun(widget, 0, runGroups, null);
            }
        }
        // Unattached widgets come last, so any that an anchor walk has already reached are only
        // looked up.
        if (horizontalWidgets != null) {
            for (ConstraintWidget widget : horizontalWidgets) {
                resolveRun(widget, 0, runGroups, null);
            }
        }

        // The vertical pass starts here and mirrors the horizontal one with orientation 1.
        if (horizontalGuidelines != null) {
            for (ConstraintWidget widget : horizontalGuidelines) {
                resolveRun(widget, 1, runGroups, null);
            }
        }

        if (verticalHelpers != null) {
            for (HelperWidget helper : verticalHelpers) {
                ChainRun run = resolveRun(helper, 1, runGroups, null);
                updateRuns(helper, runGroups, 1, run);
                run.resolveTarget(runGroups);
            }
        }

        // Look for terminal widgets
        anchor = container.getAnchor(ConstraintAnchor.Type.TOP);
        // Widgets attached to the container's top, baseline, bottom and center anchors each seed a
        // vertical run in turn.
        if (anchor.getDependents() != null) {
            Set<ConstraintAnchor> dependents = anchor.getDependents();
            for (ConstraintAnchor dependent : dependents) {
                ConstraintWidget widget = dependent.mOwner;
                resolveRun(widget, 1, runGroups, null);
            }
        }
        anchor = container.getAnchor(ConstraintAnchor.Type.BASELINE);
        if (anchor.getDependents() != null) {
            Set<ConstraintAnchor> dependents = anchor.getDependents();
            for (ConstraintAnchor dependent : dependents) {
                ConstraintWidget widget = dependent.mOwner;
                resolveRun(widget, 1, runGroups, null);
            }
        }
        anchor = container.getAnchor(ConstraintAnchor.Type.BOTTOM);
        if (anchor.getDependents() != null) {
            Set<ConstraintAnchor> dependents = anchor.getDependents();
            for (ConstraintAnchor dependent : dependents) {
                ConstraintWidget widget = dependent.mOwner;
                resolveRun(widget, 1, runGroups, null);
            }
        }
        anchor = container.getAnchor(ConstraintAnchor.Type.CENTER);
        if (anchor.getDependents() != null) {
            Set<ConstraintAnchor> dependents = anchor.getDependents();
            for (ConstraintAnchor dependent : dependents) {
                ConstraintWidget widget = dependent.mOwner;
                resolveRun(widget, 1, runGroups, null);
            }
        }

        // As in the horizontal pass, unattached widgets seed last.
        if (verticalWidgets != null) {
            for (ConstraintWidget widget : verticalWidgets) {
                resolveRun(widget, 1, runGroups, null);
            }
        }

        for (int i = 0; i < count; i++) {
            ConstraintWidget widget = widgets.get(i);
            // When a widget ties its two dimensions, its horizontal run is copied into its
            // vertical run. That run becomes orientation 2 and the horizontal run is removed, so
            // both axes are measured together.
            if (widget.oppositeDimensionsTied()) {
                ChainRun horizontalRun = findRun(runGroups, widget.horizontalGroup);
                ChainRun verticalRun = findRun(runGroups, widget.verticalGroup);
                if (horizontalRun != null && verticalRun != null) {
                    horizontalRun.bindTarget(0, verticalRun);
                    verticalRun.setOrientation(2);
                    runGroups.remove(horizontalRun);
                }
            }
        }

        // Zero or one run means there is nothing to split, so the method reports false.
        if (runGroups.size() <= 1) {
            return false;
        }

        // Now try to solve each run independently, in their orientation
        ChainRun wrapHorizontal = null;
        ChainRun wrapVertical = null;
        // Runs of orientation 0 and 2 are measured horizontally. Each measure resets the
        // container's system. The first run to reach a strictly larger size wins, so sizes 120,
        // 300, 300 pick the first 300-wide run. If every size is 0, the width is left unchanged.
        if (container.getHorizontalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
            int maxSize = 0;
            for (ChainRun run : runGroups) {
                if (run.getOrientation() == 1) {
                    // we skip the vertical ones for wrapping
                    continue;
                }
                run.setResolved(false);
                int size = run.measure(container.getSystem(), 0);
                if (size > maxSize) {
                    wrapHorizontal = run;
                    maxSize = size;
                }
            }
            if (wrapHorizontal != null) {
                // The container stops wrapping and takes the winning run's size as its fixed
                // width.
                container.setHorizontalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.FIXED);
                container.setWidth(maxSize);
                wrapHorizontal.setResolved(true);
            }
        }
        // Runs of orientation 1 and 2 are measured vertically in the same way, so an orientation-2
        // run can be measured for both axes.
        if (container.getVerticalDimensionBehaviour() == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT) {
            int maxSize = 0;
            for (ChainRun run : runGroups) {
                if (run.getOrientation() == 0) {
                    // skip horizontal ones
                    continue;
                }
                run.setResolved(false);
                int size = run.measure(container.getSystem(), 1);
                if (size > maxSize) {
                    wrapVertical = run;
                    maxSize = size;
                }
            }
            if (wrapVertical != null) {
                container.setVerticalDimensionBehaviour(ConstraintWidget.DimensionBehaviour.FIXED);
                container.setHeight(maxSize);
                wrapVertical.setResolved(true);
            }
        }
        // Returns true when at least one dimension was fixed from a measured run.
        return wrapHorizontal != null || wrapVertical != null;
    }

    /**
     * Returns true when either axis has a determinate size: FIXED, WRAP_CONTENT, or MATCH_PARENT
     * inside a container that is not WRAP_CONTENT on that axis. Example: a widget that is
     * MATCH_PARENT horizontally in a wrap-content container and MATCH_CONSTRAINT vertically gives
     * false.
     */
    public static boolean needsResolution(
            ConstraintWidget.DimensionBehaviour horizontalBehavior,
            ConstraintWidget.DimensionBehaviour verticalBehavior,
            ConstraintWidget.DimensionBehaviour widgetHorizontalBehavior,
            ConstraintWidget.DimensionBehaviour widgetVerticalBehavior) {
        boolean widgetHorizontal = false;
        if (widgetHorizontalBehavior == ConstraintWidget.DimensionBehaviour.FIXED
                || widgetHorizontalBehavior == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT
                || (widgetHorizontalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_PARENT
                && horizontalBehavior != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT)) {
            widgetHorizontal = true;
        }
        boolean widgetVertical = false;
        if (widgetVerticalBehavior == ConstraintWidget.DimensionBehaviour.FIXED
                || widgetVerticalBehavior == ConstraintWidget.DimensionBehaviour.WRAP_CONTENT
                || (widgetVerticalBehavior == ConstraintWidget.DimensionBehaviour.MATCH_PARENT
                && verticalBehavior != ConstraintWidget.DimensionBehaviour.WRAP_CONTENT)) {
            widgetVertical = true;
        }
        boolean widgetFixedSize = widgetHorizontal || widgetVertical;
        return widgetFixedSize;
    }
}
