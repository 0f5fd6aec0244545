/**
 * Three event categories: data accesses, lock acquire/release, and everything else.
 */
public enum EventKind{
	WRITE_READ,
	ACQUIRE_RELEASE,
	OTHER;
}
