/*
 * Parcel-backed VersionedParcel that stores each field as a block of a length int, a field-id int
 * and the field data, and reads fields back by skipping blocks until the wanted id. On write,
 * b(int) first closes the previous field, then reserves a length slot that a() later back-fills.
 * On read, a(int) walks blocks from j up to g, remembering the last id read in k. b() makes a
 * nested instance on the same Parcel and shared caches, with a prefix two spaces longer.
 */
package androidx.versionedparcelable;

import android.os.Parcel;
import android.util.SparseIntArray;

import java.lang.reflect.Method;

public class b extends VersionedParcel
{
    /**
     * Maps each field id being written to the parcel position of its reserved length slot.
     */
    public final SparseIntArray d;
    /**
     * Id of the field currently being written; -1 until b(int) is first called, so a() does
     * nothing before then.
     */
    public int i;
    public final int g;
    /**
     * Last field id read from a block header; -1 before any block is read.
     */
    public int k;
    public final String h;
    public final Parcel e;
    public int j;
    public final int f;
    
    public b(final Parcel parcel) {
        // Covers the parcel from its current position to its end, with an empty prefix and new
        // caches.
        this(parcel, parcel.dataPosition(), parcel.dataSize(), "", new androidx.collection.b<String, Method>(), new androidx.collection.b<String, Method>(), new androidx.collection.b<String, Class>());
    }
    
    public b(final Parcel parcel, final int readPosition, final int n, final String prefix, final androidx.collection.b<String, Method> firstMethodMap, final androidx.collection.b<String, Method> secondMethodMap, final androidx.collection.b<String, Class> classMap) {
        super(firstMethodMap, secondMethodMap, classMap);
        this.d = new SparseIntArray();
        this.i = -1;
        this.j = 0;
        this.k = -1;
        this.e = parcel;
        this.f = readPosition;
        this.g = n;
        this.j = this.f;
        this.h = prefix;
    }
    
    @Override
    public void a() {
        final int currentFieldId = this.i;
        if (currentFieldId >= 0) {
            final int value = this.d.get(currentFieldId);
            final int dataPosition = this.e.dataPosition();
            // Seeks back to the slot and writes the distance from it to the current position,
            // which counts the length int, the id int and the data; e.g. a slot at 100 with
            // position 140 stores 40. The position is then restored so writing continues.
            this.e.setDataPosition(value);
            this.e.writeInt(dataPosition - value);
            this.e.setDataPosition(dataPosition);
        }
    }
    
    @Override
    public boolean a(final int n) {
        while (true) {
            final int readPosition = this.j;
            final int endPosition = this.g;
            final boolean found = true;
            if (readPosition < endPosition) {
                final int nextFieldId = this.k;
                if (nextFieldId == n) {
                    return true;
                }
                // Ids are compared as decimal strings, so scanning stops once the last id read
                // sorts after the wanted one; e.g. k=5, n=3 gives "5" > "3" and returns false,
                // while k=10, n=2 keeps scanning because "10" < "2".
                if (String.valueOf(nextFieldId).compareTo(String.valueOf(n)) > 0) {
                    return false;
                }
                // Reads the block header at j and moves j past the whole block, leaving the parcel
                // at the start of that field's data.
                this.e.setDataPosition(this.j);
                final int int1 = this.e.readInt();
                this.k = this.e.readInt();
                this.j += int1;
            }
            else {
                // At the end limit, only a match on the last id read counts as found.
                if (this.k != n) {
                    return false;
                }
                return found;
            }
        }
    }
    
    @Override
    public void b(final int currentFieldId) {
        this.a();
        this.i = currentFieldId;
        this.d.put(currentFieldId, this.e.dataPosition());
        // Placeholder for the field length, overwritten by a() when the field is closed.
        this.e.writeInt(0);
        this.e.writeInt(currentFieldId);
    }
    
    @Override
    public VersionedParcel b() {
        final Parcel parcel = this.e;
        final int dataPosition = parcel.dataPosition();
        final int readPosition = this.j;
        int endPosition;
        // If no block has been read yet, the child reaches to the outer limit g; otherwise it ends
        // where the block just read ends. Either way it starts at the parcel's current position.
        if (readPosition == this.f) {
            endPosition = this.g;
        }
        else {
            endPosition = readPosition;
        }
        final StringBuilder sb = new StringBuilder();
        sb.append(this.h);
        sb.append("  ");
        return new b(parcel, dataPosition, endPosition, sb.toString(), this.a_4, this.b, this.c);
    }
    
    @Override
    public String c() {
        return this.e.readString();
    }
}
