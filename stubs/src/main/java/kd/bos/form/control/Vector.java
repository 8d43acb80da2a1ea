// Stand-in for the platform: a vector icon (clickable) control.
package kd.bos.form.control;

public class Vector extends Control {
}
