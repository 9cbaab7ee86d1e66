package ca.talralix.kdom;

/**
 * Keeps its own cause field. getCause falls back to the Throwable cause when that field is null.
 */
public class UnsupportedNervousSystemOperationException extends UnsupportedOperationException {
    
    
    /**
     * Holds the optional Throwable
     * that caused this Exception to be thrown.
     **/
    private Throwable _cause = null;
    
    
    /** Basic constructor. */
    public UnsupportedNervousSystemOperationException() { ; }
    
    
    /**
     * The detailMessage is saved for later retrieval
     * by the Throwable.getMessage() method.
     **/
    public UnsupportedNervousSystemOperationException( String msg ) { super( msg ); }
    
    
    /**
     * The given Throwable is saved for later retrieval
     * by the getCause() method.
     **/
    public UnsupportedNervousSystemOperationException( Throwable cause ) { _cause = cause; }
    
    
    /**
     * The detailMessage and Throwable are saved for later
     * retrieval by Throwable.getMessage() and getCause().
     **/
    public UnsupportedNervousSystemOperationException( String msg, Throwable cause ) {
        super( msg );
        _cause = cause;
    }
    
    
    /**
     * Returns the Throwable that caused this
     * Exception to be thrown.
     **/
    public Throwable getCause() {
        // Covers a cause set later through initCause, when no cause was given to the constructor.
        if ( _cause != null ) return _cause;
        else return super.getCause();
    }


}
