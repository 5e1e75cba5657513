package com.dravalor.scaffolder.plugin;

enum ApplicationState {

   DEAD("dead"),
   BACKGROUND("backGround"),
   FOREGROUND("foreGround");

   private final String state;

   ApplicationState(String typeAsStr) {
      this.state = typeAsStr;
   }

   String getString() {
      return state;
   }

}
