// Stand-in for the platform: a column field of an entry grid in a form's design metadata.
package kd.bos.metadata.form.control;

public class EntryFieldAp extends FieldAp {
}
