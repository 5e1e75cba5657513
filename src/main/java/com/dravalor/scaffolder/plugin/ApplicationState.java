/*
 * Lists the app's lifecycle states, dead, background and foreground, each with a string form.
 */
package com.dravalor.scaffolder.plugin;

enum ApplicationState {

   DEAD("dead"),
   BACKGROUND("backGround"),
   FOREGROUND("foreGround");

   private final String state;

   ApplicationState(String stateString) {
      this.state = stateString;
   }

   String getString() {
      return state;
   }

}
