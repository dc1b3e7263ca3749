/*
 * Publish failure that carries the overlapping Shape and uses its string form as the message.
 */
package com.yahoo.sitebuilder;

import java.awt.Shape;

public class OverlapException extends PublishException {
   private Shape overlap;

   public OverlapException(Shape overlap) {
      super(overlap.toString());
      this.overlap = overlap;
   }

   public Shape getOverlapRegions() {
      return overlap;
   }
}
