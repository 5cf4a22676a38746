/*
 * Shares one constant jagged int table: rows of lengths 1, 6 and 1.
 */
package BLB2;

interface LaneTable
{

	public final static int[][] table = { { 3 }, { 0, 1, 5, 4, 4, 6 }, { 4 } };
}
