{"archive":"http://catalog.example/phones/news-1.zip"}
