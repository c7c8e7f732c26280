/* Stand-in for the maker's framework class: a consent the document is authorized by. */
package com.lanbelor.cda.base.data;

public class Authorization {
}
