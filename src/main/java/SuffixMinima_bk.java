/*
 * Keeps its own copy of an int array alongside a NumArrayMin built over that copy, so update and
 * tighten never touch the caller's array. update only ever lowers an entry, and getMin queries
 * numArray from i to the last index.
 */
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public class SuffixMinima_bk {
    NumArrayMin numArray;
    public int[] nums;


    public SuffixMinima_bk(int[] nums) {
        this.nums = new int[nums.length];
        System.arraycopy(nums,0,this.nums,0,nums.length);
        numArray = new NumArrayMin(this.nums);
    }

    public SuffixMinima_bk(SuffixMinima_bk other) {
        nums = new int[other.nums.length];
        System.arraycopy(other.nums,0, nums, 0, other.nums.length);
        numArray = new NumArrayMin(nums);
    }


    public int getArgMin(int x) {
        return numArray.argMin(x);
    }

    public int getMin(int i) {
        return numArray.sumRange(i, nums.length-1);
    }


    public boolean update(int i, int val) {
        // Returns true only when val is smaller; equal or larger values leave both nums and
        // numArray unchanged.
        if (nums[i] > val) {
            nums[i] = val;
            numArray.update(i,val);
            return true;
        }
        return false;
    }

    /**
     * Turns nums into its suffix minima in place, scanning from the end: [3,5,2,4] becomes
     * [2,2,2,4].
     */
    public void tighten() {
        for(int i = nums.length-1; i> 0 ;i--) {
            if(nums[i-1] > nums[i]) {
                nums[i-1] = nums[i];
            }
        }
    }

    /**
     * Walks from the end and records (index, value) each time a value falls below every later one:
     * [4,2,5,3] gives (3,3) and (1,2).
     */
    public Set<Pair<Integer,Integer>> getIncreasing() {
        Set<Pair<Integer,Integer>> increasing = new HashSet<>();
        int lastValue = nums[nums.length - 1];
        increasing.add(new Pair<>(nums.length-1, lastValue));
        for(int i = nums.length-2; i > 0 ; i--) {
            if(nums[i] < lastValue) {
                lastValue = nums[i];
                increasing.add(new Pair<>(i,lastValue));
            }
        }

        return increasing;
    }

    @Override
    public String toString() {
        return Arrays.toString(nums);
    }
}
