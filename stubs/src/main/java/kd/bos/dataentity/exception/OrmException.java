// Stand-in for the platform: unchecked error of the data-entity (ORM) layer.
package kd.bos.dataentity.exception;

public class OrmException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public OrmException(String message) {
        super(message);
    }

    public OrmException(String message, Throwable cause) {
        super(message, cause);
    }
}
