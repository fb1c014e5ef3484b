Dave Smith	Lunch on Friday	Are you free for lunch on Friday at noon?
Newsletter	Weekly digest	The top stories of the week
