package gov.va.med.via.rpc;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Value object for RPC response.
 * 
 */
public class VistaResponse implements Iterator<String> {
    
    /**
     * Never changed after construction. Line iteration keeps its position in next.
     */
    private String rawResponse;

    /**
     * Constructs instance of response.
     * 
     * @param rawResponse Raw response from RPC.
     */
    public VistaResponse(String rawResponse) {
        this.rawResponse = rawResponse;
    }

    /**
     * Gets full raw response from RPC call.
     * 
     * @return Raw response from RPC call.
     */
    public String getRawResponse() {
        return rawResponse;
    }

    /**
     * Returns result as array split by '^' character.
     * 
     * @return Returns array of response.
     */
    public String[] getArrayOfPieces() {
        return getArrayOfPieces("^");
    }

    /**
     * Returns result as array split by specified delimiter.
     * 
     * @param delimiter Delimiter to use for array split
     * @return Array of split strings by delimiter.
     */
    public String[] getArrayOfPieces(String delimiter) {
        return RPCStringUtils.split(rawResponse, delimiter);
    }

    /**
     * Get piece in response based on '^' as delimiter.
     * 
     * @param pieceNumber Piece number to return.
     * @return Returns string of piece.
     */
    public String getPiece(int pieceNumber) {
        return RPCStringUtils.piece(rawResponse, "^", pieceNumber);
    }

    /**
     * Get piece with specified delimiter.
     * 
     * @param delimiter Delimiter to use.
     * @param pieceNumber Piece number to return.
     * @return Returns string of piece.
     */
    public String getPiece(String delimiter, int pieceNumber) {
        return RPCStringUtils.piece(rawResponse, delimiter, pieceNumber);
    }

    @Override
    public String toString() {
        return rawResponse;
    }

    /**
     * Iterator position: -1 before the first call, then the index just past the last "\r\n"
     * consumed, or the length once the final line has been returned.
     */
    private int next = -1;
    
    @Override
    public boolean hasNext() {
        // An empty response yields no lines at all.
        if (rawResponse.length() > 0) {
            if (next < 0) { return true; }
            if (rawResponse.indexOf("\r\n", next) > next) { return true; }
            if (rawResponse.length() > next) { return true; }
        }
        return false;
    }

    @Override
    public String next() {
        String result = null;
        int temp = 0;
        if (next < 0) {
            temp = rawResponse.indexOf("\r\n");
            if (temp == -1) {
                next = rawResponse.length();
                return rawResponse;
            }
            // Skips both characters of "\r\n". For "a\r\nb" the first call returns "a" and sets
            // next to 3; the second returns "b" and sets next to 4. For "a\r\n" next ends at 3,
            // the length, so no empty trailing line is returned.
            next = temp + 2;
            return rawResponse.substring(0, temp);
        } else if (next < rawResponse.length()) {
            temp = rawResponse.indexOf("\r\n", next);
            if (temp == -1) {
                result = rawResponse.substring(next);
                next = rawResponse.length();
                return result;
            } else {
                result = rawResponse.substring(next, temp);
                next = temp + 2;
                return result;
            }            
        } 
        
        throw new NoSuchElementException("Iteration has no more elements");
    }

    @Override
    public void remove() {
        // Iteration is read-only.
        throw new UnsupportedOperationException("Not supported.");
    }
    
}
