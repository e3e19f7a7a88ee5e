/*
 * A deferred lifecycle call, ordered by stage for trimming.
 */
package app.lifecycle;

interface LifecycleAction {
    void apply(LifecycleListener delegate);

    int getStage();
}
