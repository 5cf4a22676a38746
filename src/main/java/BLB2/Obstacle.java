package BLB2;

/**
 * A thing of Game.obstacles. Kind 0 is a shot that the paddle's guns fire upward; any other kind
 * falls, and one that reaches the paddle turns the guns on for five seconds. Positions are fixed
 * point with 8 fraction bits: x is the centre, y the top.
 */
final class Obstacle
{
	boolean active;
	int kind;
	int x;
	int y;
	int width;

	final void update()
	{
		if (!active)
			return;

		if (kind == 0) {
			// 61440 is 240 pixels a second in fixed point, e.g. a 76 ms frame lifts the shot by
			// 4669 (about 18 px).
			y -= (int)(61440L * Game.frameMillis / 1000L);

			// A shot takes down the first falling thing it meets, and stops there.
			for (int index = 0; index < Game.obstacleCount; index++) {
				Obstacle other = Game.obstacles[index];

				// The falling thing is 8 px (2048) tall and the shot 6 px (1536).
				if (other.active && (other.kind != 0) && (other.y + 2048 >= y) && (other.y <= y + 1536)
						&& (Math.abs(other.x - x) <= (width >> 1) + 2048)) {
					other.destroy();
					destroy();
					return;
				}
			}

			// 9984 is 39 px, where the side walls begin.
			if (y < 9984)
				destroy();
		} else {
			// 20480 is 80 pixels a second.
			y += (int)(20480L * Game.frameMillis / 1000L);

			Car car = Game.cars[0];

			if ((y + 2048 >= car.getTop()) && (y <= car.getBottom()) && (x + 2048 >= car.getLeft())
					&& (x - 2048 <= car.getRight())) {
				Game.effectTimer = 5000L;
				Game.active = true;
				car.addFlag(4);
				destroy();
			} else if (y >= 81920) {
				destroy();
			}
		}
	}

	final void destroy()
	{
		active = false;

		// This balances the count taken in Game.addEvent.
		if (kind == 0)
			Game.shotCount--;
	}
}
