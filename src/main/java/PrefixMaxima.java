/**
 * Thin wrapper over NumArrayMax: getMax queries the range 0..i, getArgMax and update delegate, and
 * modified turns true after any update; the copy constructor duplicates the array, copies length
 * and resets the flag.
 */
public class PrefixMaxima{
	boolean modified;
	NumArrayMax numArray;
  public int length;

	public PrefixMaxima(int[] nums){
		numArray = new NumArrayMax(nums);
		modified = false;
	}

	public PrefixMaxima(PrefixMaxima other){
		length = other.length;
    numArray = new NumArrayMax(other.numArray);
    modified = false;
  }

	public int getArgMax(int x){
		return numArray.argMax(x);
	}

	public int getMax(int i){
		return numArray.sumRange(0, i);
	}

	public boolean update(int i, int val){
		modified = true;
		numArray.update(i,val);
		return true;
	}

}
