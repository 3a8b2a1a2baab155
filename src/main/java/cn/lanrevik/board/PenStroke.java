/*
 * Stores one pen segment and computes its length and its direction in degrees from the positive x
 * axis, in the range -180 to 180 and positive when y2 is not below y1.
 */
package cn.lanrevik.board;

public class PenStroke {
	public float x1, y1, x2, y2;
	public float angle;
	public float len;
	
	public PenStroke(float _x1, float _y1, float _x2, float _y2){
		x1=_x1;
      y1=_y1;
      x2=_x2;
      y2=_y2;

         //计算画线的角度
      angle = 0;
      len = (float) Math.sqrt((x2 - x1) * (x2 - x1) + (y2 - y1) * (y2 - y1));
      // Segments shorter than 1 keep angle 0.
      if (len < 1) {
        return;
      }
      // A near-vertical segment is set to ±90 directly instead of dividing by a tiny dx.
      if (Math.abs(x2 - x1) < 1) {
          if (y2 - y1 >= 0) {
        	  angle = 90;
          } else {
        	  angle = -90;
          }
      } else {
          // atan of |dy|/|dx| gives 0 to 90, then quadrant signs adjust it: dx = -1, dy = 1 gives
          // 45, then 135.
          angle = (float) Math.toDegrees(Math.atan(Math.abs(y2 - y1) / Math.abs(x2 - x1)));
          if (x2 - x1 > 0) {
              if (y2 - y1 < 0) {
            	  angle=-angle;
              }
          } else {
              if (y2 - y1 >= 0) {
            	  angle = 180 - angle;
              } else {
            	  angle = angle - 180;
              }
          }
      }
	}
}
