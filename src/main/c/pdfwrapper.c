/* placeholder: replaced by the real converter */
