// Stand-in for the platform: an image control; its url as last set.
package kd.bos.form.control;

import kd.bos.mservice.svc.picture.IImage;

public class Image extends Control implements IImage {

    private String url;

    @Override
    public void setUrl(String url) {
        this.url = url;
    }
}
