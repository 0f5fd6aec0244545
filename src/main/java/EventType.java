/**
 * The concrete operation of an event: write, read, lock acquire, lock release, or no-op.
 */
public enum EventType{
	WRITE,
	READ,
	ACQUIRE,
	RELEASE,
	NOOP;
}
