package com.sap.sdb.msgServer.agents;

/**
 * Creates an administration exception which says that a destination with the
 * same name already exists.
 */
public class DestinationAlreadyExistsException
     extends AdminException {
  
  // ****************
  // constructors
  // ****************
  
  /** 
   * Create a AdminException for an already existing destination which is
   * thrown after a try to create a already existing destination.
   * @param destinationName name of the destinatin
   */
  public DestinationAlreadyExistsException(String destinationName) {
    // The name is put inside angle brackets, e.g. "Destination <orders> already exists".
    super("Destination <" + destinationName + "> already exists");
  }
  
}
