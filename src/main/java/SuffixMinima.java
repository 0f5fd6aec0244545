/**
 * Wraps a NumArrayMin over the given values: getMin queries numArray.sumRange from i to the last
 * index, update forwards writes and sets modified, and both constructors start with modified
 * cleared.
 */
public class SuffixMinima {
    boolean modified = false;
    NumArrayMin numArray;
    int length;


    public SuffixMinima(int[] nums) {
        length = nums.length;
        numArray = new NumArrayMin(nums);
        modified = false;
    }

    public SuffixMinima(SuffixMinima other) {
        length = other.length;
        numArray = new NumArrayMin(other.numArray);
        modified = false;
    }


    public int getArgMin(int x) {
        return numArray.argMin(x);
    }

    public int getMin(int i) {
        return numArray.sumRange(i, length-1);
    }


    public boolean update(int i, int val) {
        modified =true;
        numArray.update(i,val);
        return true;
    }

}
