/*
 * Stores a new licence string in the pool and turns it into the active author identity; undo
 * restores the previous licence and author list. doIt reads the licensee from the licence to build
 * a FredAuthor. If the current active user is the demo user, it is renamed in place; otherwise the
 * new author is inserted at the front of knownAuthors. No events are returned.
 */
package de.talvano.fred.model;

import de.talvano.common.secure.Licence;
import de.talvano.fred.model.metadata.MetadataSpecDate;

import java.util.Collection;
import java.util.LinkedList;

public final class StoreFredLicence extends UndoAction {

  private String licString;
  private String oldLicString;
  private boolean wasDemoUser;
  private String institutionalAuthorName;

  /**
   * @param institutionalAuthorName can be null, then Licensee name is used 
   */
  public StoreFredLicence(String licString, String institutionalAuthorName) {
    super();
    this.licString = licString;
    this.institutionalAuthorName = institutionalAuthorName;
  }

  @Override
  final Collection<FredEvent> doIt(FredPoolData pool) {
    oldLicString = pool.licenceString;
    FredAuthor oldUser = pool.getActiveUser();
    pool.licenceString = licString;
    
    Licence l = new Licence(licString);
    String licName = l.getLicensee();
    
    String authorName;
    String refLic;
    // Without an institutional name the licensee becomes the author and the reference licence is
    // empty; with one, the institution is the author and the licensee is kept as reference.
    if (institutionalAuthorName == null) {
      authorName = licName;
      refLic = "";
    } else {
      authorName = institutionalAuthorName;
      refLic = licName;
    }
    
    // The unique id is the licensee name followed by MetadataSpecDate.current().
    FredAuthor activeUser = new FredAuthor(authorName, licName + MetadataSpecDate.current(), refLic);
    
    if (oldUser.isDemoUser()) {
      wasDemoUser = true;
      oldUser.displayName = activeUser.getDisplayName();
      oldUser.uniqueId = activeUser.uniqueId;
    } else {
      wasDemoUser = false;
      pool.knownAuthors.add(0, activeUser);
    }
    
    return new LinkedList<FredEvent>();
  }

  @Override
  final Collection<FredEvent> undoIt(FredPoolData pool) {
    pool.licenceString = oldLicString;

    if (wasDemoUser) {
      // The demo entry was changed in place, so undo puts a newly generated demo user at index 0
      // instead of reverting the old object's fields.
      pool.knownAuthors.set(0, FredAuthor.genDemoUser());
    } else {
      // Assumes index 0 still holds the author doIt inserted.
      pool.knownAuthors.remove(0);
    }
    

    return new LinkedList<FredEvent>();
  }

}
