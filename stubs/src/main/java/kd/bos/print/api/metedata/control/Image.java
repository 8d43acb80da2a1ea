// Stand-in for the platform: an image print control (bindField holds a resource id when no data source is set).
package kd.bos.print.api.metedata.control;

public class Image extends BaseDsControl {

    private static final long serialVersionUID = 1L;
}
