/*
 * Comment record for reviews: a CommentObject with an added review-comment ID field.
 */
package com.lorvitec.paymovie.reviews;

import com.lorvitec.paymovie.CommentObject;

public class ReviewsCommentObject extends CommentObject {
    int reviewsCommentID;

    public ReviewsCommentObject() {

    }

}
