package org.evraria.math;

/**
 * Two ints compared by value, so a new Vec2int(x, y) finds the entry stored under an equal one.
 */
public class Vec2int {

	public final int x;
	public final int y;

	public Vec2int(int x, int y) {
		this.x = x;
		this.y = y;
	}

	@Override
	public boolean equals(Object o) {
		return (o instanceof Vec2int) && ((Vec2int) o).x == x && ((Vec2int) o).y == y;
	}

	@Override
	public int hashCode() {
		return 31 * x + y;
	}
}
