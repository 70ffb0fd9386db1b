/*
 * Callback that receives a finished task's result as one string.
 */
package model_classes;

public interface OnTaskCompleteListenerInterface {

    void onTaskComplete(String result);

}
